/*
 * Backs the admin page for API token limits. GET renders the current expiry limit and per-user
 * token limit. POST saves either or both of these, depending on which form flags are sent, and
 * then replies with a JSON success message. Both handlers require a logged-in administrator,
 * redirecting anyone else to login. They also require a WebSudo session, redirecting to
 * re-authentication when it has lapsed. Stored values are read from the settings object and
 * written through the plugin handler.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoTokenSettings extends HttpServlet {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MoTokenSettings.class);
	
	private final TemplateRenderer templateRenderer;
	private final UserManager userManager;
	private final LoginUriProvider loginUriProvider;
	private final WebSudoManager webSudoManager;
	private final MoRESTPluginHandler restPluginHandler;
	private final I18nResolver i18nResolver;
	private final MoRESTAuthSettings settings;

	  public MoTokenSettings(TemplateRenderer templateRenderer,
	      UserManager userManager,
	      LoginUriProvider loginUriProvider, WebSudoManager webSudoManager,
	      MoRESTPluginHandler restPluginHandler, I18nResolver i18nResolver,
	      MoRESTAuthSettings settings) {
	    this.templateRenderer = templateRenderer;
	    this.userManager = userManager;
	    this.loginUriProvider = loginUriProvider;
	    this.webSudoManager = webSudoManager;
	    this.restPluginHandler = restPluginHandler;
	    this.i18nResolver = i18nResolver;
	    this.settings = settings;
	  }

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	      throws ServletException, IOException {
	    UserProfile user = userManager.getRemoteUser();
	    if (user == null || !isAdministrator()) {
	      redirectToLogin(req, resp);
	      return;
	    }
	    try {
	      // willExecuteWebSudoRequest throws when the admin has no valid elevated session.
	      // enforceWebSudoProtection then redirects to the WebSudo prompt, and the return stops
	      // rendering after that redirect.
	      webSudoManager.willExecuteWebSudoRequest(req);
	    } catch (WebSudoSessionException e) {
	      LOGGER.debug("admin session expired. Redirecting for websudo protection");
	      webSudoManager.enforceWebSudoProtection(req, resp);
	      return;
	    }
	    
	    // Each key matches a variable in the tokensettings template. The expiry limit and the
	    // token limit are each passed with both their enabled flag and their count.
	    Map<String, Object> context = new HashMap<>();
	    context.put("req", req);
	    context.put("isAdmin", isAdministrator());
	    context.put("setMaxExpiryTime", settings.getMaxExpiryTime());
	    context.put("maximumExpiryCount", settings.getMaximumExpiryCount());
	    context.put("platform",i18nResolver.getText("my.plugin.platform"));
	    context.put("maximumExpiryInterval", settings.getMaximumExpiryInterval());
	    context.put("setMaxTokens", settings.getMaxToken());
	    context.put("maximumTokenCount", settings.getMaximumTokenCount());
	    context.put("oauthType",settings.getOauthTokenType());

	    resp.setContentType("text/html;charset=utf-8");
	    templateRenderer.render("vm/tokensettings.vm", context, resp.getWriter());
	  }

	  @Override
	  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	      throws ServletException, IOException {
	    UserProfile user = userManager.getRemoteUser();
	    if (user == null || !isAdministrator()) {
	      redirectToLogin(req, resp);
	      return;
	    }
	    try {
	      webSudoManager.willExecuteWebSudoRequest(req);
	    } catch (WebSudoSessionException e) {
	      LOGGER.debug("admin session expired. Redirecting for websudo protection");
	      webSudoManager.enforceWebSudoProtection(req, resp);
	      return;
	    }
	    
	    // The expiry count is validated on every POST, even one that only saves the token limit. A
	    // missing or blank value defaults to "1" and so passes.
	    String maximumExpiryCount = StringUtils.defaultIfBlank(req.getParameter("maximum-expiry-count"),"1");
	    
	    // NumberUtils.toInt returns 0 for text it cannot parse. So "5" passes, while "0", "-3" and
	    // "abc" are all rejected with 400 before anything is saved.
	    if(maximumExpiryCount.isEmpty() || NumberUtils.toInt(maximumExpiryCount) <=0){
	    	MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid expiry count");	
	    	return;
	    }
	    
	    // The two form flags are independent: a POST can save the expiry settings, the token
	    // limit, both, or neither.
	    boolean manageAPIKeyExpirySubmitted = BooleanUtils
	        .toBoolean(req.getParameter("manage-api-keys-expiry-form-submitted"));
	    if (manageAPIKeyExpirySubmitted) {
	      saveMaxAPIKeyExpiry(req, resp);
	    }
	    
	    boolean manageAPIKeyMaxTokensSubmitted = BooleanUtils
	            .toBoolean(req.getParameter("manage-api-keys-max-tokens-form-submitted"));
	    LOGGER.debug("Maximum Token form : "+req.getParameter("manage-api-keys-max-tokens-form-submitted"));
	    if (manageAPIKeyMaxTokensSubmitted) {
	        saveMaxTokensPerUser(req, resp);
	    }

	    // The success JSON is sent even when neither form flag was set and nothing was saved.
	    JsonObject response = createResponse();
	    MoHttpUtils.sendResponse(resp, response);
	  }

	  private void saveMaxAPIKeyExpiry(HttpServletRequest req, HttpServletResponse resp)
	      throws IOException {
	    // The request's parameter strings are handed to the handler, not the defaulted value
	    // checked in doPost. So when the count is absent, doPost sees "1" but the handler receives
	    // null.
	    boolean setMaxExpiryTime = BooleanUtils
	        .toBoolean(req.getParameter("set-max-expiry"));
	    String maximumExpiryCount = req.getParameter("maximum-expiry-count");
	    String maximumExpiryInterval = req.getParameter("maximum-expiry-interval");
	    restPluginHandler.saveMaxExpiry(setMaxExpiryTime,maximumExpiryCount,maximumExpiryInterval);
	  }
	  
	  private void saveMaxTokensPerUser(HttpServletRequest req, HttpServletResponse resp)
	            throws IOException {
	        // The token count is not checked here and is passed on as text. A missing
	        // set-max-tokens parameter is passed as false.
	        boolean setMaxToken = BooleanUtils
	                .toBoolean(req.getParameter("set-max-tokens"));
	        String maximumTokenCount = req.getParameter("maximum-token-count");
	        restPluginHandler.saveMaxTokensPerUser(setMaxToken,maximumTokenCount);
	        LOGGER.debug("Setting :"+req.getParameter("set-max-tokens")+req.getParameter("maximum-token-count"));
	    }

	  private JsonObject createResponse() {
	    JsonObject data = new JsonObject();
	    data.addProperty("Success", "API Key Settings Saved Successfully");
	    return data;
	  }

	/**
	 * Callers must check getRemoteUser for null first; both handlers do so before calling this.
	 */
	private boolean isAdministrator() {
		UserProfile userProfile = userManager.getRemoteUser();
		return userManager.isAdmin(userProfile.getUserKey());
	}
	
	/**
	 * Sends the browser to the login page with the current request URI as the return target, after
	 * sanitizing the generated URL.
	 */
	private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp)
		      throws IOException {
		    String LoginUri = MoRESTUtils.sanitizeText(
		    		loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());

		    resp.sendRedirect(LoginUri);
		  }
}
