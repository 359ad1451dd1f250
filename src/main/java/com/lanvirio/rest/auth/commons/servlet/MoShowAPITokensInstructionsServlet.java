/*
 * Shows the API token instructions page to any logged-in user, and redirects anonymous callers to
 * login with a return to this page. The admin flag and the whole settings object are passed to the
 * template, which decides what each kind of user sees.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MoShowAPITokensInstructionsServlet extends HttpServlet {

  private final TemplateRenderer templateRenderer;
  private final MoRESTAuthSettings settings;
  private final UserManager userManager;
  private final LoginUriProvider loginUriProvider; 

  public MoShowAPITokensInstructionsServlet(TemplateRenderer templateRenderer,
      MoRESTAuthSettings settings , UserManager userManager,LoginUriProvider loginUriProvider) {
    this.templateRenderer = templateRenderer;
    this.settings = settings;
    this.userManager = userManager;
    this.loginUriProvider  = loginUriProvider;
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
	UserProfile user = userManager.getRemoteUser();
	if (user == null) {
		redirectToLogin(req, resp);
		return;
	}
    // Non-admins are not turned away here; isAdmin is only a value handed to the template.
    Boolean isAdmin = userManager.isAdmin(user.getUserKey());
    Map<String, Object> context = new HashMap<>();
    context.put("req", req);
    context.put("isAdmin", isAdmin);
    context.put("settings", settings);
    // The content type is set before getWriter so that the writer encodes the rendered page as
    // UTF-8.
    resp.setContentType("text/html;charset=utf-8");
    templateRenderer.render("vm/apitokensinstructions.vm", context, resp.getWriter());
  }
  /**
   * Builds the login URL with the current request URI as its return target, sanitizes it, and
   * redirects there.
   */
  private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp)
	      throws IOException {
	    String LoginUri = MoRESTUtils.sanitizeText(
	        loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());

	    resp.sendRedirect(LoginUri);
	  }
}
