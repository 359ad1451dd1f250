/*
 * Starts an OAuth authorization-code flow by sending the browser to a provider's authorization
 * endpoint with the needed query parameters. doGet picks a path from the "action" parameter. With
 * "use", the endpoints and client values come from settings. With "configuration", an admin
 * supplies them as request parameters and they are stored in settings first; this is where the
 * "use" path later reads them from. Both paths build the same query, with a redirect URI under the
 * platform base URL, and hand off to httpRedirect; a failed check writes a short text/html message
 * instead.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.dao.OAuthRequestParameters;
import com.lanvirio.rest.auth.commons.handler.UtilDecisionHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.PlatformUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchAccessToken extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(FetchAccessToken.class);
    /**
     * Shared store that the configuration path writes and the user path reads; it is set only by
     * the constructor.
     */
    private MoRESTAuthSettings settings;
    private final I18nResolver i18nResolver;
    private final UserManager userManager;

    public FetchAccessToken(MoRESTAuthSettings settings, I18nResolver i18nResolver, UserManager userManager){
        this.settings = settings;
        this.i18nResolver = i18nResolver;
        this.userManager = userManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A missing action or any value other than "configuration" or "use" gets a 400 with no
        // body.
        String action = req.getParameter("action");
        if (action == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        switch (action) {
            case "configuration":
                fetchTokenForConfiguration(req, resp);
                break;
            case "use":
                fetchTokenForUser(req, resp);
                break;
            default:
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                break;
        }
    }


    public void fetchTokenForUser(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A blank provider ends the request before any endpoint or client checks, with a plain
        // message and the default status rather than an error code.
        if(StringUtils.isBlank(settings.getOAuthProvider())) {
            PrintWriter printWriter = resp.getWriter();
            resp.setContentType("text/html");
            printWriter.println("Please configure an OAuth provider to use this feature");
            printWriter.close();
            return;
        }
        StringBuilder authorizationEndpoint = new StringBuilder();
        // A null stored URL is appended by StringBuilder as the text "null", but the blank check
        // below rejects that case before the builder is used.
        authorizationEndpoint.append(settings.getAuthUrlForOAuthToken());
        if(authorizationEndpoint.indexOf("?") > -1){
            if(!StringUtils.endsWith(authorizationEndpoint, "&")){
                authorizationEndpoint.append("&");
            }
        }
        else{
            authorizationEndpoint.append("?");
        }
        // These are read again so both endpoints can be checked for blankness; only the auth URL
        // is ever put into the redirect.
        String authEndpoint = settings.getAuthUrlForOAuthToken();
        String tokenEndpoint = settings.getTokenUrlForOAuthToken();
        if(!StringUtils.isBlank(authEndpoint) && !StringUtils.isBlank(tokenEndpoint)) {
            String clientId = settings.getClientId();
            String clientSecret = settings.getClientSecret();
            String scope = settings.getScope();
            String state = settings.getState();
            LOGGER.debug("clientId = "+clientId+" scope = "+scope + " state = " + state);
            // Client id, secret and scope must all be non-empty. State may be empty and is then
            // sent as an empty value.
            if(!clientId.isEmpty() && !clientSecret.isEmpty() && !scope.isEmpty()) {
                saveOauthParams(clientId, clientSecret, scope,state);
                String platform = i18nResolver.getText("my.plugin.platform");
                PlatformUtils platformUtils = UtilDecisionHandler.getPlatFormUtils(platform);
                String baseUrl = platformUtils.getBaseUrl();
                LOGGER.debug("baseUrl = "+baseUrl);
                String redirectURL = baseUrl + "/plugins/servlet/restauth/token";
                String responseType = "code";
                String includeGrantedScopes = "true";
                String accessType = "offline";
                // Client id, scope, redirect URI and state go through URLEncoder as UTF-8 form
                // encoding, so scope "read write" becomes "read+write". The fixed response_type,
                // access_type and include-granted-scopes values are appended raw. Parameter names
                // come from OAuthRequestParameters.
                authorizationEndpoint.append(OAuthRequestParameters.CLIENT_ID + "=").append(URLEncoder.encode(clientId, "UTF-8"))
                        .append("&" + OAuthRequestParameters.SCOPE + "=").append(URLEncoder.encode(scope, "UTF-8"))
                        .append("&" + OAuthRequestParameters.REDIRECT_URI + "=").append(URLEncoder.encode(redirectURL, "UTF-8"))
                        .append("&" + OAuthRequestParameters.STATE_PARAMETER + "=").append(URLEncoder.encode(state, "UTF-8"))
                        .append("&" + OAuthRequestParameters.RESPONSE_TYPE + "=")
                        .append(responseType)
                        .append("&" + OAuthRequestParameters.ACCESS_TYPE + "=")
                        .append(accessType)
                        .append("&" + OAuthRequestParameters.INCLUDE_GRANTED_SCOPES + "=")
                        .append(includeGrantedScopes);

                // Ends the request with a redirect, so nothing may be written to the response
                // before this.
                httpRedirect(resp, authorizationEndpoint.toString());
            }
            else {
                PrintWriter printWriter = resp.getWriter();
                resp.setContentType("text/html");
                printWriter.println("Please enter valid clientId, clientSecret and scope");
                printWriter.close();
                return;
            }
        }
        else{
            // Reached when either stored endpoint is null, empty or whitespace only.
            PrintWriter printWriter = resp.getWriter();
            resp.setContentType("text/html");
            printWriter.println("Missing auth/token endpoint");
            printWriter.close();
            return;
        }
    }


    public void fetchTokenForConfiguration(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // An anonymous caller or a non-admin gets a 403 with a localized message, and nothing is
        // read or stored.
        UserProfile user = userManager.getRemoteUser();
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.forbidden"));
            return;
        }
        StringBuilder authorizationEndpoint = new StringBuilder();
        // defaultIfBlank turns a null or whitespace-only parameter into "", so the isEmpty checks
        // below never meet null; "  " becomes "".
        String authEndpoint = StringUtils.defaultIfBlank(req.getParameter("authEndpoint"),"");
        String tokenEndpoint = StringUtils.defaultIfBlank(req.getParameter("tokenEndpoint"),"");
        authorizationEndpoint.append(authEndpoint);
        // Same separator rule as the user path, applied to the submitted auth URL.
        if(authorizationEndpoint.indexOf("?") > -1){
            if(!StringUtils.endsWith(authorizationEndpoint, "&")){
                authorizationEndpoint.append("&");
            }
        }
        else{
            authorizationEndpoint.append("?");
        }
        if(!StringUtils.isBlank(authEndpoint) && !StringUtils.isBlank(tokenEndpoint)) {
            // The request parameter is named "clientID", with capital ID, unlike the other fields.
            String clientId = StringUtils.defaultIfBlank(req.getParameter("clientID"),"");
            String clientSecret = StringUtils.defaultIfBlank(req.getParameter("clientSecret"),"");
            String scope = StringUtils.defaultIfBlank(req.getParameter("scope"),"");
            String state = StringUtils.defaultIfBlank(req.getParameter("state"),"");
            LOGGER.debug("clientId = "+clientId+" scope = "+scope + " state = " + state);
            if(!clientId.isEmpty() && !clientSecret.isEmpty() && !scope.isEmpty()){
                // Endpoints and credentials are stored only after every check passes, so a
                // rejected submission leaves the saved configuration untouched.
                settings.setAuthUrlForOAuthToken(authEndpoint);
                settings.setTokenUrlForOAuthToken(tokenEndpoint);
                saveOauthParams(clientId, clientSecret, scope,state);
                String platform = i18nResolver.getText("my.plugin.platform");
                PlatformUtils platformUtils = UtilDecisionHandler.getPlatFormUtils(platform);
                String baseUrl = platformUtils.getBaseUrl();
                LOGGER.debug("baseUrl = "+baseUrl);
                String redirectURL = baseUrl + "/plugins/servlet/restauth/token";
                String responseType = "code";
                String includeGrantedScopes = "true";
                String accessType = "offline";
                authorizationEndpoint.append(OAuthRequestParameters.CLIENT_ID + "=").append(URLEncoder.encode(clientId, "UTF-8"))
                        .append("&" + OAuthRequestParameters.SCOPE + "=").append(URLEncoder.encode(scope, "UTF-8"))
                        .append("&" + OAuthRequestParameters.REDIRECT_URI + "=").append(URLEncoder.encode(redirectURL, "UTF-8"))
                        .append("&" + OAuthRequestParameters.STATE_PARAMETER + "=").append(URLEncoder.encode(state, "UTF-8"))
                        .append("&" + OAuthRequestParameters.RESPONSE_TYPE + "=")
                        .append(responseType)
                        .append("&" + OAuthRequestParameters.ACCESS_TYPE + "=")
                        .append(accessType)
                        .append("&" + OAuthRequestParameters.INCLUDE_GRANTED_SCOPES + "=")
                        .append(includeGrantedScopes);

                httpRedirect(resp, authorizationEndpoint.toString());
            }
            else {
                PrintWriter printWriter = resp.getWriter();
                resp.setContentType("text/html");
                printWriter.println("Please enter valid clientId, clientSecret and scope");
                printWriter.close();
                return;
            }
        }
        else{
            PrintWriter printWriter = resp.getWriter();
            resp.setContentType("text/html");
            printWriter.println("Missing auth/token endpoint");
            printWriter.close();
            return;
        }
    }

    /**
     * Writes all four values into settings; on the configuration path these become the values the
     * "use" path later reads.
     */
    public void saveOauthParams(String clientID, String clientSecret, String scope,String state) {
        settings.setClientId(clientID);
        settings.setClientSecret(clientSecret);
        settings.setScope(scope);
        settings.setState(state);
    }

    /**
     * Logs the full URL, which holds the client id and state, at debug level, then sends a
     * redirect. The servlet API rejects sendRedirect once the response is committed.
     */
    public static void httpRedirect(HttpServletResponse response, String redirectUrl) throws IOException
    {
        LOGGER.debug("Redirecting user to "+redirectUrl);
        response.sendRedirect(redirectUrl);

    }
}
