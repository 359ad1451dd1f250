/*
 * Lets administrators view and change which OAuth token type the plugin uses. GET sends anyone who
 * is not a signed-in administrator to the login page, and otherwise renders oauthHome.vm with the
 * settings, the current token type and the platform text. POST, also limited to administrators,
 * maps the currentSelection parameter to one of three token type values and stores it in
 * MoRESTAuthSettings.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoOAuthTypeServlet extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoAuthTypeServlet.class);
    private final TemplateRenderer templateRenderer;
    private final MoRESTAuthSettings settings;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final I18nResolver i18nResolver;

    public MoOAuthTypeServlet(TemplateRenderer templateRenderer, MoRESTAuthSettings settings, UserManager userManager, LoginUriProvider loginUriProvider, I18nResolver i18nResolver) {
        this.templateRenderer = templateRenderer;
        this.settings = settings;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("inside doGET");
        UserProfile user = userManager.getRemoteUser();
        // user == null is tested first, so isAdministrator, which reads the remote user on its
        // own, is reached only when someone is signed in. Non-admins are redirected to login just
        // like anonymous callers.
        if (user == null || !this.isAdministrator()) {
            redirectToLogin(req, resp);
            return;
        }
        // Repeats the administrator check for the template flag, using the profile already read
        // for this request.
        Boolean isAdmin = userManager.isAdmin(user.getUserKey());
        Map<String, Object> context = new HashMap<>();
        context.put("req", req);
        context.put("isAdmin", isAdmin);
        context.put("settings", settings);
        context.put("oauthType", settings.getOauthTokenType());
        context.put("platform", i18nResolver.getText("my.plugin.platform"));
        resp.setContentType("text/html;charset=utf-8");
        templateRenderer.render("vm/oauthHome.vm", context, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        UserProfile user = userManager.getRemoteUser();
        // POST answers with a 403 error instead of a login redirect, since it serves form
        // submissions rather than page loads.
        if (user == null || !this.isAdministrator()) {
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.forbidden"));
            return;
        }
        String type = req.getParameter("currentSelection");
        // defaultString turns a missing parameter into "", which matches no case. A missing or
        // unknown selection leaves the stored type unchanged, and a successful save writes no
        // response body.
        switch (StringUtils.defaultString(type)){
            case "Authorization":
                settings.setOauthTokenType(MoPluginConstants.OauthTokenType.AUTHORIZATION_GRANT.getValue());
                break;
            case "Client-Creds":
                settings.setOauthTokenType(MoPluginConstants.OauthTokenType.CLIENT_CRED_GRANT.getValue());
                break;
            case "JWT":
                settings.setOauthTokenType(MoPluginConstants.OauthTokenType.JWT.getValue());
                break;
        }
    }

    /**
     * Callers reach this only after confirming a remote user exists, since it reads that user's
     * key directly.
     */
    private boolean isAdministrator() {
        UserProfile userProfile = this.userManager.getRemoteUser();
        return this.userManager.isAdmin(userProfile.getUserKey());
    }

    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String LoginUri = MoRESTUtils.sanitizeText(this.loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());
        resp.sendRedirect(LoginUri);
    }
}
