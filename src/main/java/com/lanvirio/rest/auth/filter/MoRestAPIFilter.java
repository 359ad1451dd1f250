/*
 * Authenticates Confluence REST requests with an API key or an OAuth token, then signs the
 * matching user into the session and thread before passing the request down the chain. A request
 * passes through untouched in several cases: the license is not valid, authentication is disabled,
 * no credential is sent, the URL is on the bypass list, the header uses the OAuth 1.0 scheme, or
 * the decision handler declines it. The token comes from the Authorization header or the
 * access_token parameter and is Base64-decoded. A decoded value of the form name:key goes to the
 * API key handler; any other value goes to the configured OAuth provider as a JWT, a
 * client-credentials token, or a plain access token. A failure writes an error response and does
 * not call the chain.
 */
package com.lanvirio.rest.auth.filter;

import com.atlassian.confluence.security.seraph.ConfluenceUserPrincipal;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.google.gson.JsonParseException;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.dto.APIAuditRecord;
import com.lanvirio.rest.auth.commons.exceptions.MoPluginException;
import com.lanvirio.rest.auth.commons.handler.ApiKeyAuthenticationHandler;
import com.lanvirio.rest.auth.commons.handler.MoRESTDecisionHandler;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoOAuthUtils;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields are set once in the constructor and only read after that, so all per-request state
 * lives in local variables of doFilter.
 */
public class MoRestAPIFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoRestAPIFilter.class);
    private UserAccessor userAccessor;
    private UserManager userManager;
    private MoRESTAuthSettings settings;
    private MoRESTPluginHandler pluginHandler;
    private MoRESTDecisionHandler decisionHandler;
    private ApiKeyAuthenticationHandler apiKeyAuthenticationHandler;
    private I18nResolver i18nResolver;
    private CrowdService crowdService;
    private MoHttpUtils moHttpUtils;
    private MoOAuthUtils moOAuthUtils;


    /**
     * Stores the collaborators exactly as given, with no checks, so a null dependency only shows
     * up when doFilter first uses it.
     */
    public MoRestAPIFilter(UserAccessor userAccessor, UserManager userManager, MoRESTAuthSettings settings,
                           MoRESTPluginHandler pluginHandler, MoRESTDecisionHandler decisionHandler,
                           ApiKeyAuthenticationHandler apiKeyAuthenticationHandler, I18nResolver i18nResolver,
                           CrowdService crowdService, MoHttpUtils moHttpUtils, MoOAuthUtils moOAuthUtils) {
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.decisionHandler = decisionHandler;
        this.apiKeyAuthenticationHandler = apiKeyAuthenticationHandler;
        this.i18nResolver = i18nResolver;
        this.crowdService = crowdService;
        this.moHttpUtils = moHttpUtils;
        this.moOAuthUtils = moOAuthUtils;
    }

    /**
     * No setup is needed here because every dependency arrives through the constructor.
     */
    public void init(FilterConfig filterConfig) {
    }

    /**
     * Every path ends in one of two ways: it calls chain.doFilter, or it writes an error response
     * and returns without calling the chain.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {

        LOGGER.debug("Filter is called");
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        // If the license is missing or invalid, the request is let through unauthenticated instead
        // of being rejected.
        if (!settings.isLicenseValid() || !settings.isLicenseDefined()) {
            LOGGER.error("No valid license found");
            chain.doFilter(request, response);
            return;
        }

        if (!pluginHandler.isAuthenticationEnabled()) {
            chain.doFilter(request, response);
            return;
        }


        // Both sources are read, but when both are present the header wins, because the branch
        // below checks the header first.
        String authorizationHeader = req.getHeader("Authorization");
        String access_token = req.getParameter("access_token");
        LOGGER.debug("Request uri = " + req.getRequestURI());

        // A request with no credential at all reaches the rest of the chain unchanged.
        if (StringUtils.isBlank(authorizationHeader) && StringUtils.isBlank(access_token)) {
            LOGGER.debug("Authorization Header is not present. Skipping Authentication");
            chain.doFilter(request, response);
            return;
        }

        // The bypass list is consulted only after a credential is known to be present.
        Boolean bypassUrl = bypassApiUrls(request);

        if (bypassUrl) {
            chain.doFilter(request, response);
            return;
        }
        String authorizationToken;
        String method;

        if (StringUtils.isNotBlank(authorizationHeader)) {//get method and token from authentication header
            // StringUtils.split splits on whitespace and drops empty pieces, so "Bearer  abc"
            // gives ["Bearer", "abc"]; because the header is not blank, the array always has at
            // least one element.
            String tokenComponents[] = StringUtils.split(authorizationHeader);
            method = tokenComponents[0];
            LOGGER.debug("Method {}", method);
            // The scheme is compared without regard to case, so "OAuth" and "oauth" both pass
            // straight through before any token parsing.
            if (StringUtils.equalsIgnoreCase(method, "oauth")) {
                LOGGER.debug("Confluence internal OAuth 1.0 call skipping authentication");
                chain.doFilter(request, response);
                return;
            }

            // Only the second piece is used as the token; a header holding just "Bearer" yields an
            // empty token, which the blank check below answers with 401.
            authorizationToken = tokenComponents.length > 1 ? tokenComponents[1] : "";
            // Screening changes only what is logged; the real token is still used for
            // authentication.
            if (settings.getHideSensitiveInformation()) {
                String screenedAuthorizationToken = moHttpUtils.screenAuthorizationToken(authorizationToken);
                LOGGER.debug("Authorization header = " + method + " " + screenedAuthorizationToken);
            } else {
                LOGGER.debug("Authorization header = " + method + " " + authorizationToken);
            }
        } else {
            authorizationToken = access_token;

            if (settings.getHideSensitiveInformation()) {
                String screenedAuthorizationToken = moHttpUtils.screenAuthorizationToken(authorizationToken);
                LOGGER.debug("Access Token {}" + screenedAuthorizationToken);
            } else {
                LOGGER.debug("Access Token {}" + authorizationToken);
            }
            // A token from the query parameter is always handed to the decision handler as the
            // Bearer method.
            method = "Bearer";
        }

        // A blank token gets 401 with a localized message, before any decoding or IP check.
        if (StringUtils.isBlank(authorizationToken)) {
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, i18nResolver.getText("restauth.error.authentication.missing.token"));
            return;
        }

        String decodedKey;
        try {
            // commons-codec decodes leniently and skips characters outside the alphabet, so an
            // opaque or JWT token usually decodes to unreadable text instead of failing; the catch
            // maps any thrown error to an empty key.
            decodedKey = new String(Base64.decodeBase64(authorizationToken.getBytes()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.debug("could not decode the key");
            decodedKey = "";
        }

        // The audit record is filled in by the API key handler; only the URI is set here, and only
        // after the decision check.
        APIAuditRecord apiAudit = new APIAuditRecord();

        // IP restriction applies only when it is enabled and the list is non-empty; an enabled but
        // empty list lets every address through.
        if (settings.getRestrictIPEnabled() && !(settings.getRestrictedIP().size() == 0)) {

            if (!pluginHandler.verifyIp(req)) {
                LOGGER.debug("Not a valid ip address");
                MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.iprestriction"));
                return;
            }
        }

        // The decision handler sees the scheme and the decoded key; when it returns false, this
        // filter lets the request through without authenticating it.
        boolean shouldContinue = decisionHandler.shouldContinue(method, decodedKey);

        if (!shouldContinue) {
            chain.doFilter(request, response);
            return;
        }

        apiAudit.setApiUri(req.getRequestURI());
        // String.split drops trailing empty strings: "alice:secret" gives two parts and takes the
        // API key path, while "alice:" gives one part and "a:b:c" gives three, and both of those
        // take the OAuth path.
        if ((decodedKey.split(":").length == 2)) {

            try {
                apiAudit = apiKeyAuthenticationHandler.performApiKeyAuthentication(decodedKey, apiAudit);

                // A personal access token is checked before the success test: it either passes
                // through or gets 400, depending on the setting.
                if (StringUtils.equals(apiAudit.getStatus(), MoPluginException.PluginErrorCode.PASSING_FOR_PAT.name())) {
                    if (settings.getAllowPATTokens()) {
                        LOGGER.debug("By passing RESTAPI Filter for PAT tokens");
                        chain.doFilter(request, response);
                        return;
                    } else {
                        MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "PAT Tokens are disabled");
                        return;
                    }
                }
                // Any other status is turned into an exception and handled by the catch below. The
                // status must be the name of a PluginErrorCode constant, otherwise valueOf throws
                // IllegalArgumentException, which this catch does not handle.
                if (!StringUtils.equals(apiAudit.getStatus(), MoPluginConstants.Status.SUCCESS.name())) {
                    LOGGER.error("Failed to authenticate the request");
                    throw new MoPluginException(MoPluginException.PluginErrorCode.valueOf(apiAudit.getStatus()));
                }

                // Rate-limit headers go on the response before the request continues, so a
                // successful client sees its remaining quota.
                setRateLimitingHeaders(apiAudit, resp);
                String username = apiAudit.getUsername();
                LOGGER.debug("Username after validating API Key " + username);
                // The handler may return either a username or an email address, so both kinds of
                // lookup are tried.
                ConfluenceUserImpl user = findUserbyUsernameOrEmail(username);
                if (user == null) {
                    MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "No user found with this username/email address");
                    return;
                }

                // authenticateUser looks the user up again by its canonical name and writes the
                // 404 itself when that lookup fails.
                boolean isUserAuthenticated = authenticateUser(req, resp, user.getName());
                if (isUserAuthenticated) {
                } else {
                    LOGGER.error("Failed to authenticate the user");
                    MoHttpUtils.sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Failed to authenticate the user");
                    return;
                }
            } catch (MoPluginException e) {
                String username = apiAudit.getUsername();
                LOGGER.debug("Exception occurred while authenticating the token = " + e);
                ConfluenceUserImpl user = findUserbyUsernameOrEmail(username);
                if (e.getErrorCode().equals(MoPluginException.PluginErrorCode.INVALID_API_KEY)) {
                    MoHttpUtils.sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
                    return;
                } else if (e.getErrorCode().equals(MoPluginException.PluginErrorCode.RATE_LIMIT_EXCEEDED)) {
                    setRateLimitingHeaders(apiAudit, resp);
                    MoHttpUtils.sendError(resp, 429, e.getMessage());
                    return;
                }
                setRateLimitingHeaders(apiAudit, resp);
                MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                return;

            }

        } else {

            // When no provider is configured, a non API key token falls through to the chain call
            // at the end with no user set.
            if (pluginHandler.isConfigured()) {
                LOGGER.debug("Authenticating with Configured Oauth2.0 provider");
                try {

                    String username;
                    String tokenClientId;
                    ConfluenceUserImpl user = null;
                    // A null or blank token type becomes "" because a switch on a null String
                    // throws NullPointerException; "" then selects the default branch.
                    String tokenType = settings.getOauthTokenType();

                    if (StringUtils.isBlank(tokenType)) {
                        tokenType = "";
                    }

                    username = "";
                    tokenClientId = "";
                    switch (tokenType) {

                        case "JWT":
                            // The verifier returns either a username or one of the marker strings
                            // "expiredToken" or "invalidToken", which are checked below.
                            username = moOAuthUtils.jwtTokenVerification(authorizationToken);
                            break;

                        case "Client-Creds": {
                            // The client-credentials path yields a client id instead of a
                            // username, and username stays "".
                            tokenClientId = moOAuthUtils.clientCredTokenVerification(authorizationToken, req, resp);
                            break;

                        }

                        default: {
                            // A null result here is rejected at once with 400, so the username
                            // switch below never sees null from this branch.
                            username = MoOAuthUtils.oauthTokenVerification(authorizationToken, req, resp);
                            if (username == null) {
                                MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "No user found with this username/email address");
                                return;
                            }
                        }

                    } //Switch Case for Different Token type (oauth/jwt)

                    // For JWT and plain tokens, the marker strings are told apart from real
                    // usernames before the user lookup.
                    if (!tokenType.equals("Client-Creds")) {

                        switch (username) {
                            case "expiredToken":
                                MoHttpUtils.sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Token Expired: The token provided is expired.");
                                return;
                            case "invalidToken":
                                MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Token Invalid: Error while validating the token.");
                                return;
                            default:
                                user = findUserbyUsernameOrEmail(username);
                                if (user == null) {
                                    LOGGER.debug("No user found with username {}", username);
                                    MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "No user found with this username/email address");
                                    return;
                                }
                                LOGGER.debug("username in response {}", user.getName());
                                // A blank username raises INCORRECT_USERNAME, which the catch
                                // below turns into a 401.
                                if (StringUtils.isBlank(username)) {
                                    throw new MoPluginException(MoPluginException.PluginErrorCode.INCORRECT_USERNAME);
                                }

                                boolean isUserAuthenticated = authenticateUser(req, resp, user.getName());
                                if (isUserAuthenticated) {
                                } else {
                                    // A failed sign-in is raised as UNKNOWN so that it ends up in
                                    // the same 401 handling as the other verification errors.
                                    throw new MoPluginException(MoPluginException.PluginErrorCode.UNKNOWN);
                                }
                        } //Switch case for setting Authorization
                    } else { //  Else-block for  Client-Creds Case
                        // Client-credentials tokens are not tied to a person, so the request runs
                        // as the configured service account.
                        String serviceAccountUsername = settings.getServiceAccountUsername();
                        LOGGER.debug("Service account is: " + serviceAccountUsername);
                        String configuredClientId = settings.getClientCredClientId();

                        // The comparison is case-sensitive and null-tolerant; any client id other
                        // than the configured one gets 401.
                        if (!StringUtils.equals(configuredClientId, tokenClientId)) {
                            MoHttpUtils.sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "Expired Token / invalid_client_ID");
                            return;
                        }
                        LOGGER.debug("service account username" + serviceAccountUsername);
                        boolean isUserAuthenticated = authenticateUser(req, resp, serviceAccountUsername);
                        if (!isUserAuthenticated) {
                            return;
                        }
                    }

                } catch (MoPluginException e) { //catch method for OAuth & OIDC
                    LOGGER.error("An error occurred while verifying access token ", e);
                    String userInfoResponse = moHttpUtils.verifyToken(authorizationToken);
                    if (userInfoResponse.equals("verificationFailed")) {
                        MoHttpUtils.sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
                        return;
                    }
                    String username = pluginHandler.getUsernameInResponse(userInfoResponse);
                    ConfluenceUserImpl user = findUserbyUsernameOrEmail(username);
                    MoHttpUtils.sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
                    return;
                } catch (JsonParseException e) {
                    LOGGER.error("An error occurred while reading response from provider ", e);
                    MoHttpUtils.sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Response from provider is not correct json");
                    return;
                }

            } else {
                LOGGER.debug("API token is not used or is invalid and OAuth provider is not configured. Skipping Authentication");

            }
        }
        // Reached after a successful sign-in, or when no OAuth provider is configured.
        chain.doFilter(request, response);
        return;

    }

    /**
     * Walks every match and keeps the last name: one match returns that name, more than one
     * returns null, and none returns the initial "".
     */
    public String searchUserByEmail(String email) {
        LOGGER.debug("Searching for Confluence user with email : " + email);
        int count = 0;
        String username = "";
        SearchResult searchResult = userAccessor.getUsersByEmail(email);
        Pager<User> pager = searchResult.pager();
        for (final User user : pager) {
            username = user.getName();
            count = count + 1;
        }
        if (count > 1) { //In case multiple users found for same email
            LOGGER.debug("Multiple users with same email found");
            return null;
        }
        LOGGER.debug("Found user by email = " + username);
        return username;

    }

    /**
     * An exact username match is tried first, and the email search only runs when it fails. The
     * result is cast, so the accessor must return ConfluenceUserImpl instances.
     */
    public ConfluenceUserImpl findUserbyUsernameOrEmail(String usernameOrEmail) {

        ConfluenceUserImpl user = (ConfluenceUserImpl) userAccessor.getUserByName(usernameOrEmail);
        if (user != null) {
            return user;
        }
        LOGGER.debug("email = " + usernameOrEmail);
        String username = searchUserByEmail(usernameOrEmail);
        LOGGER.debug("found username = " + username);
        if (username == null) {
            return null;
        }
        return (ConfluenceUserImpl) userAccessor.getUserByName(username);
    }

    /**
     * Returns true on the first exact, case-sensitive match between a configured read-only group
     * and one of the user's groups; the cost grows with the product of the two list sizes.
     */
    private Boolean checkIfUserBelongsToReadOnlyGroup(String username) {

        List<String> readOnlyGroups = (List) settings.getReadOnlyGroups();
        List<String> userGroups = userAccessor.getGroupNamesForUserName(username);
        for (final String readOnlyGroup: readOnlyGroups) {
            for (final String userGroup: userGroups) {
                if (userGroup.equals(readOnlyGroup)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Signs the user in by putting a ConfluenceUserPrincipal into the session under the Seraph
     * default-authenticator key, creating a session if none exists, and setting the thread-local
     * user, so the rest of the chain runs as that user. The name is sanitized before the lookup.
     */
    public boolean authenticateUser(HttpServletRequest req, HttpServletResponse response, String username) throws IOException {

        username = MoRESTUtils.sanitizeText(username);
        ConfluenceUser user = userAccessor.getUserByName(username);
        if (user == null) {
            LOGGER.error("Could not find the user with username {}", username);
            // Because the 404 is written here, callers only need to return when this method gives
            // false.
            MoHttpUtils.sendError(response, HttpServletResponse.SC_NOT_FOUND, "Could not find the user in Confluence");
            return false;
        }

        ConfluenceUserPrincipal up = new ConfluenceUserPrincipal(user);
        HttpSession session = req.getSession(true);
        session.setAttribute("seraph_defaultauthenticator_user", up);
        AuthenticatedUserThreadLocal.set(user);
        LOGGER.debug("User with username {} is authenticated successfully", username);
        return true;
    }


    /**
     * Matching is a substring test on the request URI, and only the map values are used: a
     * configured "/rest/api/space" matches "/ctx/rest/api/space/KEY". A null map means no URL is
     * bypassed.
     */
    public Boolean bypassApiUrls(ServletRequest request) {

        Map<String, String> bypassApiUrls = settings.getBypassApiUrls();
        HttpServletRequest req = (HttpServletRequest) request;
        String requestURI = req.getRequestURI();
        boolean bypassUrlFound = false;

        if (bypassApiUrls != null) {
            LOGGER.debug("the bypass urls are not equal to null");
            for (String bypassApiUrl : bypassApiUrls.values()) {
                // Trimming lets values entered with stray spaces still match.
                bypassApiUrl = bypassApiUrl.trim();

                if (requestURI.contains(bypassApiUrl)) {
                    LOGGER.debug("The url is configured for bypassed , so skipping authentication");
                    bypassUrlFound = true;
                    break;
                }
            }
        }

        return bypassUrlFound;
    }

    /**
     * Headers are added only when rate limiting is enabled. addHeader appends rather than
     * replaces, so a second call for the same response repeats each header.
     */
    public void setRateLimitingHeaders(APIAuditRecord apiAudit, HttpServletResponse response) {
        if (settings.getEnableRateLimiting()) { //only set headers if rate Limiting is enabled
            HashMap<String, String> headers = apiAudit.getRateLimitingHeaders();

            for (Map.Entry<String, String> header : headers.entrySet()) {
                response.addHeader(header.getKey(), header.getValue());
            }
        }

    }


    /**
     * Nothing is held that needs releasing when the filter is taken out of service.
     */
    public void destroy() {
    }
}
