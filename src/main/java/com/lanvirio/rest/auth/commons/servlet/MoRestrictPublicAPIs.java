/*
 * Lets administrators manage the list of restricted public API URLs. GET renders the list page,
 * POST adds one URL after validating it, and DELETE removes one by id through the plugin handler.
 * GET and DELETE redirect anonymous callers to the login page, while POST answers them with 403. A
 * POST is refused when the URL is blank, is the bare REST root or "/", or already appears among
 * the configured bypass URLs, so this servlet does not add a URL that is already a bypass URL.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoOfflineLicenseHandler;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to restrict public URIs.
 * <p>
 * Handles GET,POST,DELETE methods
 */
public class MoRestrictPublicAPIs extends HttpServlet {

  private static final Logger LOGGER = LoggerFactory.getLogger(MoRestrictPublicAPIs.class);

  private final TemplateRenderer templateRenderer;
  private final WebSudoManager webSudoManager;
  private final LoginUriProvider loginUriProvider;
  private final UserManager userManager;
  private final MoRESTPluginHandler restPluginHandler;
  private final I18nResolver i18nResolver;
  private final MoRESTAuthSettings settings;
  private MoOfflineLicenseHandler moOfflineLicenseHandler;


  public MoRestrictPublicAPIs(TemplateRenderer templateRenderer, WebSudoManager webSudoManager,
      MoRESTPluginHandler restPluginHandler, I18nResolver i18nResolver, MoRESTAuthSettings settings,
      UserManager userManager, LoginUriProvider loginUriProvider , MoOfflineLicenseHandler moOfflineLicenseHandler) {
    this.templateRenderer = templateRenderer;
    this.webSudoManager = webSudoManager;
    this.restPluginHandler = restPluginHandler;
    this.i18nResolver = i18nResolver;
    this.settings = settings;
    this.userManager = userManager;
    this.loginUriProvider = loginUriProvider;
    this.moOfflineLicenseHandler = moOfflineLicenseHandler;
  }

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {

    LOGGER.debug("RestrictPublicApis doGet called");
    UserProfile user = userManager.getRemoteUser();
    // Non-admins get the same login redirect as anonymous users. The null check must run first
    // because isAdministrator reads the profile without checking it.
    if (user == null || !isAdministrator()) {
      redirectToLogin(request, response);
      return;
    }
    String platform = i18nResolver.getText("my.plugin.platform");
    LOGGER.debug("platform = " + platform);
    // These keys are the variable names the restrictpublicapis template reads. The URL list comes
    // from the stored settings as a list of strings.
    Map<String, Object> context = new HashMap<>();

    context.put("req", request);
    List<String> apiUrls = settings.getPublicApiUrlsAsList();
    context.put("apiUrls", apiUrls);
    context.put("platform", platform);
    context.put("oauthType",settings.getOauthTokenType());
    context.put("isDatacenter", settings.isDatacenter());
    templateRenderer.render("vm/restrictpublicapis.vm", context, response.getWriter());
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException {
    LOGGER.debug("RestrictPublicApis doPost called");
    UserProfile user = userManager.getRemoteUser();
    if (user == null || !isAdministrator()) {
      MoHttpUtils.sendError(response, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.forbidden"));
      return;
    }
    // defaultIfBlank turns a missing or whitespace-only parameter into "", and trim removes
    // surrounding spaces. For example, "  /rest/api  " is stored as "/rest/api", and "   " is
    // rejected below with 400.
    String apiUrl = StringUtils.defaultIfBlank(request.getParameter("apiUrl"), "");
    apiUrl = apiUrl.trim();
    LOGGER.debug("apiURl = " + apiUrl);
    if(apiUrl.isEmpty()) {
      LOGGER.debug("No apiUrl is entered");
      MoHttpUtils.sendError(response,HttpServletResponse.SC_BAD_REQUEST,"No apiUrl is entered");
      return;
    }
    // Only these exact spellings of the REST root and "/" are refused; a longer path such as
    // "/rest/api/2/search" passes this check.
    if(apiUrl.equals("rest") || apiUrl.equals("/rest") || apiUrl.equals("rest/") || apiUrl.equals("/rest/") || apiUrl.equals("/")) {
      LOGGER.error("Entered URI is forbidden");
      MoHttpUtils.sendError(response,HttpServletResponse.SC_BAD_REQUEST,"Entered URI is forbidden");
      return;
    }
    Map<String, String> bypassApiUrls = settings.getBypassApiUrls();

	// The URL is compared with the map's values, not its keys, by exact string match. So
	// "/rest/api" and "/rest/api/" count as different URLs.
	if (bypassApiUrls != null && bypassApiUrls.containsValue(apiUrl)) {
		LOGGER.debug("the url is already configured in bypass  urls");
		MoHttpUtils.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Url is already configured in bypass url section");
		return;
	}

    // On success nothing is written to the response, so the client receives an empty 200.
    settings.setPublicApiUrls(apiUrl);

  }

  @Override
  protected void doDelete(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException {
    LOGGER.debug("RestrictPublicApis doDelete called");
    UserProfile user = userManager.getRemoteUser();
    if (user == null) {
      redirectToLogin(request, response);
      return;
    }
    String apiUrlId = request.getParameter("id");
    // The id is validated before the admin check, so a non-admin who sends a blank id gets 400
    // rather than 403.
    if (StringUtils.isBlank(apiUrlId)) {
      MoHttpUtils.sendError(response, HttpServletResponse.SC_BAD_REQUEST,
          i18nResolver.getText("restauth.error.apiUrl.id.empty"));
      return;
    }
    if (!isAdministrator()) {
      MoHttpUtils.sendError(response, HttpServletResponse.SC_FORBIDDEN,
          i18nResolver.getText("restauth.error.apikey.id.no.delete.permission"));
      return;
    }
    // The id is passed unchanged to the handler, which performs the removal.
    restPluginHandler.deleteApiUrl(apiUrlId);
  }

  private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    // The login URI carries the current request URI as its return target, and the browser is
    // redirected to the sanitized ASCII form of it.
    String LoginUri = MoRESTUtils.sanitizeText(
        loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());

    resp.sendRedirect(LoginUri);
  }

  private boolean isAdministrator() {
    UserProfile userProfile = userManager.getRemoteUser();
    // Assumes a logged-in user; every caller checks getRemoteUser for null before calling this.
    return userManager.isAdmin(userProfile.getUserKey());
  }
}
