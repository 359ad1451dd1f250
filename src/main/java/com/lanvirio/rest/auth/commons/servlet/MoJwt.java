/*
 * Renders and saves the JWT validation settings for administrators. GET loads the stored provider
 * name, introspection endpoint, client id, public key and username, along with the platform text,
 * OAuth token type and data center flag, into the context for vm/jwt.vm. POST takes the same five
 * fields from the form, checks that the public key parses as an RSA key, and stores all five
 * through the plugin handler only when it does, otherwise answering 400. Access requires only a
 * logged-in administrator.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoOAuthUtils;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoJwt extends HttpServlet {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoJwt.class);
	/**
	 * Read only by doGet to show the current values; saving goes through the plugin handler.
	 */
	private MoRESTAuthSettings settings;
	private final TemplateRenderer templateRenderer; 
	private MoRESTPluginHandler pluginHandler;
	private final UserManager userManager;
	private final LoginUriProvider loginUriProvider;
	private final I18nResolver i18nResolver;

    public MoJwt(MoRESTAuthSettings settings, MoRESTPluginHandler pluginHandler, UserManager userManager, TemplateRenderer templateRenderer, LoginUriProvider loginUriProvider, I18nResolver i18nResolver) {
    	this.settings = settings;
    	this.pluginHandler = pluginHandler;
    	this.userManager = userManager;
    	this.templateRenderer = templateRenderer;
    	this.loginUriProvider = loginUriProvider;
    	this.i18nResolver = i18nResolver;
	}

    @Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		UserProfile user = userManager.getRemoteUser();
		if (user==null || !isAdministrator()) {
			redirectToLogin(req,resp);
		}else {
			final Map<String, Object> context = new HashMap<String,Object>();
			context.put("req",req);
            // Uses the same platform text as the audit log export.
            String platform = i18nResolver.getText("my.plugin.platform");
			context.put("platform",platform);
			context.put("providerName",settings.getJwtProviderName());
			context.put("introspectionEndpoint",settings.getJwtIntrospectionEndpoint());
			context.put("clientId",settings.getJwtClientId());
			context.put("publicKey",settings.getJwtPublicKey());
			context.put("username",settings.getJwtUsername());
			context.put("oauthType",settings.getOauthTokenType());
			context.put("isDatacenter",settings.isDatacenter());
			resp.setContentType("text/html;charset=utf-8");			
			templateRenderer.render("vm/jwt.vm", context, resp.getWriter());
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		UserProfile user = userManager.getRemoteUser();
		// An unauthorized POST gets a 403 with a localized message, and no field is read or saved.
		if (user == null || !isAdministrator()) {
			MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.forbidden"));
			return;
		}
		String providerName = req.getParameter("providerName");
		String introspectionEndpoint = req.getParameter("introspectionEndpoint");
		String clientId = req.getParameter("clientId");
		String publicKey = req.getParameter("publicKey");
		String username = req.getParameter("username");
		// A key that fails the check blocks the whole save, including the other four fields.
		if(!validatePublicKey(publicKey)){
			// Status 400 with a fixed English message, not a localized one.
			MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid Public Key");
		}else {
			pluginHandler.saveJwtSettings(providerName, introspectionEndpoint, clientId, publicKey, username);
		}
	}

	private boolean isAdministrator() {
		UserProfile userProfile = userManager.getRemoteUser();
		return userManager.isAdmin(userProfile.getUserKey());
	}

	private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String LoginUri = MoRESTUtils.sanitizeText(loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());
		resp.sendRedirect(LoginUri);
	}
	
	// the key is valid if it parses as an X.509-encoded RSA public key
	private Boolean validatePublicKey(String publickey) {
		// The submitted text first goes through deserializePublicKey; its result is
		// Base64-decoded, and those bytes must form an X.509-encoded public key.
		String publicCertificate = MoOAuthUtils.deserializePublicKey(publickey);
		byte[] publicBytes = Base64.decodeBase64(publicCertificate);
		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// generatePublic throws InvalidKeySpecException, a GeneralSecurityException, for bytes
			// that are not a valid RSA key; a key of another algorithm, such as EC, also fails
			// because the factory handles RSA only.
			keyFactory.generatePublic(keySpec);
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}
