/*
 * Renders the page for configuring tokens through the REST API for any caller, passing the base
 * URL, platform name, token type and whether the caller is an administrator to the template.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoConfigureTokenViaRestApi extends HttpServlet {
    private MoRESTAuthSettings moRESTAuthSettings;
    private TemplateRenderer templateRenderer;
    private I18nResolver i18nResolver;
    private UserManager userManager;
    private static final Logger LOGGER = LoggerFactory.getLogger(MoConfigureTokenViaRestApi.class);
    public MoConfigureTokenViaRestApi(final MoRESTAuthSettings moRESTAuthSettings,final TemplateRenderer templateRenderer,
                                      final I18nResolver i18nResolver, final UserManager userManager) {
        this.moRESTAuthSettings = moRESTAuthSettings;
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.userManager = userManager;

    }
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("MoConfigureTokenViaRestAPI servlet is called from doGet");
        // No login or admin check stops the request here; an anonymous caller also gets the page,
        // with isAdmin false.
        Map<String, Object> context = new HashMap<>();
        // The platform name comes from the i18n bundle under my.plugin.platform, not from the
        // settings store.
        String platform = i18nResolver.getText("my.plugin.platform");
        context.put("isAdmin", isAdministrator());
        context.put("req", request);
        context.put("baseUrl", moRESTAuthSettings.getBaseUrl());
        context.put("platform", platform);
        context.put("oauthType", moRESTAuthSettings.getOauthTokenType());
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render("/vm/apitokensviaApi.vm", context, response.getWriter());
    }
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {


    }
    /**
     * Unlike the versions in the other servlets this one is null-safe: an anonymous caller yields
     * false instead of an exception, which lets doGet call it without checking the user first.
     */
    private Boolean isAdministrator() {
        UserProfile userProfile = userManager.getRemoteUser();
        return userProfile != null && userManager.isAdmin(userProfile.getUserKey());
    }

}
