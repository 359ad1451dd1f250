/*
 * Shows and saves the rate limiting settings, for administrators only. GET admits a signed-in
 * administrator whose web sudo session is current and renders ratelimiting.vm with the enable
 * flag, request limit, interval count, interval and data center flag read from MoRESTAuthSettings.
 * POST reads the same four values from the form, hands them to
 * MoRESTPluginHandler.saveRateLimiting and answers with a JSON success message.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoRateLimiting extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoRateLimiting.class);
    private final TemplateRenderer templateRenderer;
    private final MoRESTPluginHandler restPluginHandler;
    private final LoginUriProvider loginUriProvider;
    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final MoRESTAuthSettings settings;

    public MoRateLimiting(TemplateRenderer templateRenderer, MoRESTPluginHandler restPluginHandler, UserManager userManager, LoginUriProvider loginUriProvider, WebSudoManager webSudoManager, MoRESTAuthSettings settings) {
        this.templateRenderer = templateRenderer;
        this.restPluginHandler = restPluginHandler;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.webSudoManager = webSudoManager;
        this.settings = settings;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        UserProfile user = userManager.getRemoteUser();
        // The null test comes first so isAdministrator is only reached with a signed-in user;
        // non-admins are redirected to login like anonymous callers.
        if (user == null || !this.isAdministrator()) {
            redirectToLogin(req, resp);
            return;
        }

        // If the administrator's sudo session has lapsed, enforceWebSudoProtection writes the
        // response and the page is not rendered.
        try {
            webSudoManager.willExecuteWebSudoRequest(req);
        } catch (WebSudoSessionException e) {
            LOGGER.debug("admin session expired. Redirecting for websudo protection");
            webSudoManager.enforceWebSudoProtection(req, resp);
            return;
        }

        Map<String, Object> context = new HashMap<>();
        context.put("req", req);
        // The template receives the stored values as they are, so the form is pre-filled with the
        // current settings.
        context.put("enableRateLimiting", this.settings.getEnableRateLimiting());
        context.put("numberOfRequest", this.settings.getNumberOfRequest());
        context.put("rateLimitingIntervalCount", this.settings.getRateLimitingIntervalCount());
        context.put("rateLimitingInterval", this.settings.getRateLimitingInterval());
        context.put("isDatacenter", this.settings.isDatacenter());
        templateRenderer.render("vm/ratelimiting.vm", context, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        UserProfile user = userManager.getRemoteUser();
        if (user == null || !this.isAdministrator()) {
            redirectToLogin(req, resp);
            return;
        }
        // The success message is sent only after saveRateLimitingSettings returns; an exception
        // from the handler propagates, and no success JSON is written.
        saveRateLimitingSettings(req, resp);
        // Send success response
        JsonObject response = new JsonObject();
        response.addProperty("Success", "Rate Limiting Settings Saved Successfully");
        MoHttpUtils.sendResponse(resp, response);
    }

    private void saveRateLimitingSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The checkbox is true only for values such as "true" or "on"; a missing parameter, as an
        // unchecked box sends nothing, gives false.
        boolean enableRateLimiting = BooleanUtils.toBoolean(req.getParameter("enable-rate-limiting"));
        String numberOfRequests = req.getParameter("max-request-count");
        String intervalCount = req.getParameter("interval-count");
        String interval = req.getParameter("maximum-interval");
        // The three numeric fields are passed on as raw strings, possibly null, with no parsing or
        // range check in this servlet.
        restPluginHandler.saveRateLimiting(enableRateLimiting, numberOfRequests, intervalCount, interval);
        LOGGER.debug("Rate Limiting Settings saved successfully.");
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
