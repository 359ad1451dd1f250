/*
 * Manages the list of bypass API URLs: GET renders the list for administrators, POST validates and
 * adds one URL, and DELETE removes one by id through MoRESTPluginHandler. Each handler checks for
 * a logged-in administrator, but they answer differently. GET and anonymous DELETE redirect to
 * login, while POST and non-admin DELETE send an error. The list and the add go through
 * MoRESTAuthSettings, which also holds the public API URL map that POST consults to refuse a URL
 * already configured there.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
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

public class MoConfigureByPassUrl extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoConfigureByPassUrl.class);
    private final TemplateRenderer templateRenderer;
    private final MoRESTAuthSettings moRESTAuthSettings;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final MoRESTPluginHandler restPluginHandler;
    private final I18nResolver i18nResolver;
    private MoOfflineLicenseHandler moOfflineLicenseHandler;


    public MoConfigureByPassUrl(final TemplateRenderer templateRenderer,
                                final MoRESTAuthSettings moRESTAuthSettings,
                                final UserManager userManager,
                                final LoginUriProvider loginUriProvider,
                                final MoRESTPluginHandler restPluginHandler,
                                final I18nResolver i18nResolver,
                                final MoOfflineLicenseHandler moOfflineLicenseHandler){
        this.templateRenderer = templateRenderer;
        this.moRESTAuthSettings = moRESTAuthSettings;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.restPluginHandler = restPluginHandler;
        this.i18nResolver = i18nResolver;
        this.moOfflineLicenseHandler = moOfflineLicenseHandler;
    }

    @Override
    protected void doGet(HttpServletRequest request,HttpServletResponse response)  throws ServletException,IOException {
        LOGGER.debug("Configure ByPaased Url Serlvet called");
        UserProfile user = userManager.getRemoteUser();
        // The null check must precede isAdministrator, which dereferences the remote user without
        // checking.
        if (user == null || !isAdministrator()) {
            redirectToLogin(request, response);
            return;
        }
        Map<String , Object> context = new HashMap<>();
        context.put("oauthType",moRESTAuthSettings.getOauthTokenType());
        context.put("req",request);
        String platform = i18nResolver.getText("my.plugin.platform");
        // Each configured URL is logged at debug level before the list goes to the template as
        // bypassUrl.
        List<String> bypassapiUrls = moRESTAuthSettings.getByPassApiUrlsAsList();
        for (String apiUrl:bypassapiUrls){
            LOGGER.debug("the apiUrl is"+apiUrl);
        }
        context.put("bypassUrl",bypassapiUrls);
        context.put("platform",platform);
        context.put("isDatacenter",moRESTAuthSettings.isDatacenter());
        templateRenderer.render("vm/configureBypassUrl.vm",context,response.getWriter());
    }

    @Override

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("MoConfigureByPassUrl doPost called");
        UserProfile user = userManager.getRemoteUser();
        if (user == null || !isAdministrator()) {
            MoHttpUtils.sendError(response, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.forbidden"));
            return;
        }
        // The URL arrives in the "action" parameter; a missing or whitespace-only value becomes
        // "", and trimming strips surrounding spaces from the stored value.
        String bypassUrl = StringUtils.defaultIfBlank(request.getParameter("action"),"").trim();
        LOGGER.debug("the bypassed url is :"+bypassUrl);

        if(bypassUrl.isEmpty()){
            LOGGER.debug("No bypassUrl is entered");
            MoHttpUtils.sendError(response,HttpServletResponse.SC_BAD_REQUEST,"No apiUrl is entered");

            return;
        }
        // Only these exact strings are refused, so neither the bare root nor the whole rest prefix
        // can be bypassed; a longer path such as "/rest/api/2" passes.
        if(bypassUrl.equals("rest") || bypassUrl.equals("/rest") || bypassUrl.equals("rest/") || bypassUrl.equals("/rest/") || bypassUrl.equals("/"))
        {
            LOGGER.error("Entered URI is forbidden");
            MoHttpUtils.sendError(response, HttpServletResponse.SC_BAD_REQUEST,"Entered URI is forbidden");
            return;
        }
        Map<String,String> apiurls = new HashMap<>();


        // A URL already present as a value in the public API URL map is refused with 400; the
        // comparison is exact, so "/x" and "/x/" count as different.
        if(moRESTAuthSettings.getPublicApiUrls() != null) {
            apiurls = moRESTAuthSettings.getPublicApiUrls();
            if (apiurls.containsValue(bypassUrl)) {
                LOGGER.debug("the url is already configured in public api url");
                MoHttpUtils.sendError(response,HttpServletResponse.SC_BAD_REQUEST,"Url is already configured in restrict public api");
                return;
            }
        }
        // On success nothing is written to the response, so the client gets an empty 200.
        moRESTAuthSettings.setByPassApiUrl(bypassUrl);
        return;

    }
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("delete servlet is called");
        UserProfile user = userManager.getRemoteUser();
        // Anonymous DELETE requests are redirected to login rather than refused.
        if (user == null) {
            redirectToLogin(request, response);
            return;
        }

        String bypassurlId = request.getParameter("id");

        // The id is checked before the admin check, so a non-admin sending a blank id gets 400,
        // not 403.
        if (StringUtils.isBlank(bypassurlId)) {
            MoHttpUtils.sendError(response, HttpServletResponse.SC_BAD_REQUEST, "ID of API URL can't be empty");
            return;
        }
        if (!isAdministrator()) {
            MoHttpUtils.sendError(response, HttpServletResponse.SC_FORBIDDEN, "You don't have the permission to delete this key");
            return;
        }

        // The id is passed on as received, without trimming.
        restPluginHandler.deleteByPassApiUrl(bypassurlId);
    }

    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String LoginUri = MoRESTUtils.sanitizeText(loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());
        resp.sendRedirect(LoginUri);
    }

    /**
     * Dereferences the remote user without a null check; each caller in this servlet tests for a
     * null user first.
     */
    private boolean isAdministrator() {
        UserProfile userProfile = userManager.getRemoteUser();
        return userManager.isAdmin(userProfile.getUserKey());
    }
}
