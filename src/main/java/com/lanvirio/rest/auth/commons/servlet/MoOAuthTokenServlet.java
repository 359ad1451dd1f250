/*
 * Handles the browser's return from the OAuth provider. It checks the query for an error or a
 * code, posts the code with the saved client id and secret to the saved token endpoint, and writes
 * one small HTML page for each outcome. A provider error or a missing code gives 400. An answer
 * with neither a token nor an error gives 502 with the raw answer, and a failed or non-JSON
 * exchange also gives 502. The redirect_uri sent is this servlet's own address, built from the
 * platform base URL.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.dao.OAuthRequestParameters;
import com.lanvirio.rest.auth.commons.handler.UtilDecisionHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Entities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The provider's redirect back after FetchAccessToken: exchanges the authorization code at the
 * saved token endpoint and shows the access token, or the provider's error.
 */
public class MoOAuthTokenServlet extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoOAuthTokenServlet.class);
    private MoRESTAuthSettings settings;
    private final I18nResolver i18nResolver;

    public MoOAuthTokenServlet(MoRESTAuthSettings settings, I18nResolver i18nResolver) {
        this.settings = settings;
        this.i18nResolver = i18nResolver;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String error = req.getParameter("error");
        String code = req.getParameter(OAuthRequestParameters.CODE);
        // The error check comes before the code check, so a redirect carrying both reports the
        // provider's error.
        if (StringUtils.isNotBlank(error)) {
            showPage(resp, HttpServletResponse.SC_BAD_REQUEST, "Error from the provider",
                    error + " " + StringUtils.defaultString(req.getParameter("error_description")));
            return;
        }
        if (StringUtils.isBlank(code)) {
            showPage(resp, HttpServletResponse.SC_BAD_REQUEST, "Error", "No authorization code received from the provider");
            return;
        }
        // The platform utility is chosen by the text of the "my.plugin.platform" i18n key; its
        // base URL forms the redirect_uri below.
        String baseUrl = UtilDecisionHandler.getPlatFormUtils(i18nResolver.getText("my.plugin.platform")).getBaseUrl();
        Map<String, String> params = new HashMap<>();
        params.put(OAuthRequestParameters.GRANT_TYPE, "authorization_code");
        params.put(OAuthRequestParameters.CODE, code);
        params.put(OAuthRequestParameters.CLIENT_ID, settings.getClientId());
        params.put(OAuthRequestParameters.CLIENT_SECRET, settings.getClientSecret());
        // This must equal the redirect_uri used in the authorization request, or the provider
        // refuses to exchange the code.
        params.put(OAuthRequestParameters.REDIRECT_URI, baseUrl + "/plugins/servlet/restauth/token");
        try {
            // sendPostRequest returns the body even for 4xx answers, so a provider's JSON error
            // reaches the checks below instead of the catch.
            String answer = MoHttpUtils.sendPostRequest(settings.getTokenUrlForOAuthToken(), params, Map.of("Accept", "application/json"));
            JsonElement json = JsonParser.parseString(answer);
            // When an answer holds both access_token and error, the token wins.
            if (json.isJsonObject() && json.getAsJsonObject().has("access_token")) {
                showPage(resp, HttpServletResponse.SC_OK, "Access token", json.getAsJsonObject().get("access_token").getAsString());
            } else if (json.isJsonObject() && json.getAsJsonObject().has("error")) {
                JsonElement description = json.getAsJsonObject().get("error_description");
                // A missing or JSON-null error_description adds nothing; otherwise it follows the
                // error after one space.
                showPage(resp, HttpServletResponse.SC_BAD_REQUEST, "Error from the provider", json.getAsJsonObject().get("error").getAsString()
                        + (description == null || description.isJsonNull() ? "" : " " + description.getAsString()));
            } else {
                // JSON that is not an object, or an object without either field, is shown
                // unchanged.
                showPage(resp, HttpServletResponse.SC_BAD_GATEWAY, "Answer from the provider", answer);
            }
        } catch (RuntimeException e) { // a failed call (MoPluginException) or an answer that is not JSON
            LOGGER.error("Could not exchange the authorization code: " + e);
            showPage(resp, HttpServletResponse.SC_BAD_GATEWAY, "Error", "Could not get a token from the provider's token endpoint");
        }
    }

    private void showPage(HttpServletResponse resp, int status, String title, String text) throws IOException {
        // The content type, with its charset, must be set before getWriter, or the writer would
        // not encode as UTF-8.
        resp.setStatus(status);
        resp.setContentType("text/html;charset=utf-8");
        // Title and text are HTML-escaped, so angle brackets and ampersands in provider text show
        // as characters. The text is trimmed first, so it must not be null.
        resp.getWriter().write("<html><head><title>" + Entities.escape(title) + "</title></head><body><h3>"
                + Entities.escape(title) + "</h3><pre style=\"white-space: pre-wrap; word-break: break-all;\">"
                + Entities.escape(text.trim()) + "</pre></body></html>");
    }
}
