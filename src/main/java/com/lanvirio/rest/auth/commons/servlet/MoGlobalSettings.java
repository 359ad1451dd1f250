/*
 * Renders and saves the global REST authentication settings page for administrators. Both handlers
 * first require a logged-in admin and then an active web sudo session; GET redirects non-admins to
 * login, while POST answers them with 403. GET collects the stored flags, the OAuth token type,
 * the data center flag and whether a default SMTP mail server exists into a template context for
 * vm/globalsettings.vm. POST reads four flag parameters and hands them to the plugin handler to
 * store.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoOfflineLicenseHandler;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoGlobalSettings extends HttpServlet{
    private static final Logger LOGGER = LoggerFactory.getLogger(MoGlobalSettings.class);

    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final WebSudoManager webSudoManager;
    private final MoRESTPluginHandler restPluginHandler;
	private final I18nResolver i18nResolver;
	private final MoRESTAuthSettings settings;
	private MoOfflineLicenseHandler moOfflineLicenseHandler;

    public MoGlobalSettings(TemplateRenderer templateRenderer, UserManager userManager, LoginUriProvider loginUriProvider, WebSudoManager webSudoManager,MoRESTPluginHandler restPluginHandler, I18nResolver i18nResolver,
                             MoRESTAuthSettings settings,MoOfflineLicenseHandler moOfflineLicenseHandler){
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.webSudoManager = webSudoManager;
        this.restPluginHandler = restPluginHandler;
		this.i18nResolver = i18nResolver;
		this.settings = settings;
		this.moOfflineLicenseHandler = moOfflineLicenseHandler;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        UserProfile user = userManager.getRemoteUser();
        if (user==null || !isAdministrator()) {
        	//if user is not admin or not logged in then redirect to login page
            redirectToLogin(req,resp);
        }else {
            try {
                // willExecuteWebSudoRequest throws WebSudoSessionException when the admin's sudo
                // session is not active; the catch lets enforceWebSudoProtection produce the
                // response and returns, so no page is rendered.
                webSudoManager.willExecuteWebSudoRequest(req);
            }catch (WebSudoSessionException e) {
                LOGGER.debug("admin session expired. Redirecting for websudo protection");
                webSudoManager.enforceWebSudoProtection(req,resp);
                return;
            }

            // A null default SMTP server means no mail server is configured, which reaches the
            // template as isMailServerSetup false.
            final SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();

            Boolean allowUsersToCreateTokens = settings.getAllowUsersToCreateTokens();

            Boolean isMailServerSetup = true;

            if(mailServer==null)
                isMailServerSetup=false;

			// The keys are the variable names the template reads, so renaming one needs the same
			// change in vm/globalsettings.vm.
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("req",req);
			context.put("enableAuthentication",settings.getEnableAuthentication());
			context.put("isDatacenter",settings.isDatacenter());
			context.put("isMailServerSetup",isMailServerSetup);
            context.put("allowUsersToCreateTokens",allowUsersToCreateTokens);
            context.put("disableBasicAuthentication",settings.getDisableBasicAuthentication());
			context.put("allowPATTokens",settings.getAllowPATTokens());
			context.put("oauthType",settings.getOauthTokenType());

			// The content type is set before getWriter is called so that the UTF-8 charset applies
			// to the writer.
			resp.setContentType("text/html;charset=utf-8");
			templateRenderer.render("vm/globalsettings.vm", context, resp.getWriter());
		}
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        UserProfile user = userManager.getRemoteUser();
        if (user == null || !isAdministrator()) {
            // Unlike doGet, an unauthorized POST gets a 403 with a localized message instead of a
            // redirect, and nothing is stored.
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.forbidden"));
            return;
        }
        try {
            webSudoManager.willExecuteWebSudoRequest(req);
        } catch (WebSudoSessionException e) {
            LOGGER.debug("admin session expired. Redirecting for websudo protection");
            webSudoManager.enforceWebSudoProtection(req, resp);
            return;
        }

		// BooleanUtils.toBoolean returns true only for words such as "true", "on" or "yes",
		// ignoring case; a missing parameter, as with an unchecked box, gives false, so every
		// omitted flag is saved as off.
		Boolean enableAuthentication = BooleanUtils.toBoolean(req.getParameter("enableAuthentication"));

        Boolean allowUsersToCreateTokens = BooleanUtils.toBoolean(req.getParameter("allowUsersToCreateTokens"));

        Boolean disableBasicAuthentication = BooleanUtils.toBoolean(req.getParameter("disableBasicAuthentication"));

        Boolean allowPATTokens = BooleanUtils.toBoolean(req.getParameter("allowPATTokens"));

        // The argument order differs from the order the parameters are read: the basic
        // authentication flag goes second and the user-token flag third. Nothing is written
        // afterwards, so a successful save returns an empty 200.
        restPluginHandler.saveGlobalSettings(enableAuthentication,disableBasicAuthentication,allowUsersToCreateTokens,allowPATTokens);

	}

    /**
     * Precondition: a remote user exists; both handlers check for null before calling this.
     */
    private boolean isAdministrator() {
        UserProfile userProfile = userManager.getRemoteUser();
		return userManager.isAdmin(userProfile.getUserKey());
	}

	private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String LoginUri = MoRESTUtils.sanitizeText(loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());
		resp.sendRedirect(LoginUri);
	}

	
		/**
		 * Exposes the injected renderer and user manager to other code.
		 */
		public TemplateRenderer getTemplateRenderer() {
	        return templateRenderer;
	    }

	    public UserManager getUserManager() {
	        return userManager;
	    }

}
