/*
 * Gates REST requests by license state, authentication settings, public URL rules and group
 * membership, and records an audit entry for the requests it judges. Requests pass straight
 * through when the license is invalid or undefined, when authentication is disabled, when a guest
 * cookie is present with no logged-in user, or when the Authorization scheme is OAuth. Anonymous
 * requests whose path contains a configured public API URL fragment get a 401. Once a request
 * carries an Authorization header, the restrict-group check (403) and the read-only-group check
 * (401 for non-GET) are applied in that order. Any exception is logged and rethrown wrapped in a
 * ServletException.
 */
package com.lanvirio.rest.auth.filter;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoUserRestrictionFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoUserRestrictionFilter.class);

    private UserAccessor userAccessor;
    private MoRESTAuthSettings settings;
    private MoRESTPluginHandler pluginHandler;
    private I18nResolver i18nResolver;
    private MoHttpUtils moHttpUtils;

    public MoUserRestrictionFilter(UserAccessor userAccessor, MoRESTAuthSettings settings, I18nResolver i18nResolver, MoRESTPluginHandler pluginHandler,MoHttpUtils moHttpUtils) {
        this.userAccessor = userAccessor;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.i18nResolver = i18nResolver;
        this.moHttpUtils = moHttpUtils;
    }
    @Override
    public void init(FilterConfig filterConfig) {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        LOGGER.debug("User Restriction Filter is called");
        try {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
        
            // Either failing license condition turns the filter into a pass-through, so no
            // restriction checks or audit logging happen.
            if (!settings.isLicenseValid()||!settings.isLicenseDefined()) {
                chain.doFilter(request, response);
                return;
            }
        
            if (!pluginHandler.isAuthenticationEnabled()) {
                chain.doFilter(request, response);
                return;
            }
        
            // The guest cookie is only honoured while no user is authenticated on the current
            // thread; an authenticated request carrying the cookie still goes through every check
            // below.
            Cookie guestCookie = getCookie(req, MoPluginConstants.SettingsConstants.GUEST_COOKIE.getKey());
        
            if (guestCookie != null && AuthenticatedUserThreadLocal.getUsername() == null) {
                LOGGER.info("Guest login cookie is present, skipping authentication");
                chain.doFilter(request, response);
                return;
            }
            String authorizationHeader = req.getHeader("Authorization");
        
            if (StringUtils.isNotBlank(authorizationHeader)) {
                // StringUtils.split breaks on runs of whitespace, so "Bearer  abc" gives method
                // "Bearer" and token "abc"; a single word leaves the token empty.
                String[] tokenComponents = StringUtils.split(authorizationHeader);
                String method = tokenComponents.length > 0 ? tokenComponents[0] : "";
                String authorizationToken = tokenComponents.length > 1 ? tokenComponents[1] : "";
                LOGGER.debug("Hide sensitive information is set to " + settings.getHideSensitiveInformation());

                // With hiding enabled, only the scheme and a screened token are logged; otherwise
                // the whole header, credentials included, goes to the debug log.
                if (settings.getHideSensitiveInformation()) {
                    if (StringUtils.isNotEmpty(authorizationToken)) {
                        String screenedAuthorizationToken = moHttpUtils.screenAuthorizationToken(authorizationToken);
                        LOGGER.debug("authrorization header = " + method + " " + screenedAuthorizationToken);
                    } else {
                        LOGGER.debug("authrorization header = " + method);
                    }
                } else {
                    LOGGER.debug("authorizationHeader = " + authorizationHeader);
                }
                // The comparison ignores case, so "OAuth" and "oauth" both skip the public-URL and
                // group checks.
                if (StringUtils.equalsIgnoreCase(method, "oauth")) {
                    LOGGER.debug("Confluence internal OAuth 1.0 call skipping authentication");
                    chain.doFilter(request, response);
                    return;
                }
                
            }
        
            String username = AuthenticatedUserThreadLocal.getUsername();
            Map<String,String> apiUrls = settings.getPublicApiUrls();

            String requestURI = req.getRequestURI();
            // Removes every occurrence of the context path so the configured fragments can match,
            // e.g. "/wiki/rest/api/x" with context "/wiki" becomes "/rest/api/x".
            requestURI = requestURI.replace(req.getContextPath(), "");
        
            // Matching is by substring, so a configured value "/rest/api" rejects an anonymous
            // "/rest/api/content" request; the first matching value ends the request with 401.
            if (apiUrls != null && username == null) {
                for (String value : apiUrls.values()) {
                    if (requestURI.contains(value)) {
                        MoHttpUtils.sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, i18nResolver.getText("restauth.error.authentication.missing.token"));
                        return;
                    }
                }
            }
        
            // Requests without a header reach here only when they were not rejected above, and
            // they pass without an audit entry.
            if (StringUtils.isBlank(authorizationHeader)) {
                LOGGER.debug("Authorization Header is not present. Skipping Authentication");
                chain.doFilter(request, response);
                return;
            }
        
            // When both group features are off, any request with a header is audited as successful
            // and passed on, even with a null username.
            if (!settings.getRestrictGroupEnabled() && !settings.getReadOnlyGroupsEnabled()) {
                pluginHandler.saveAuditLogs(username,req.getRemoteAddr(),req.getRequestURI(),req.getMethod(),"Successful");
                LOGGER.debug("the group restriction is not enabled");
                chain.doFilter(request, response);
                return;
            }
        
            LOGGER.debug("Username {}", username);
            LOGGER.debug("Checking if allowed access to API");
        
            // restrictUser returns true when the user belongs to none of the allowed groups, so
            // true here means refuse.
            if (settings.getRestrictGroupEnabled() && restrictUser(username)) {
                LOGGER.debug("User is not the member of configured group for API Access");
                pluginHandler.saveAuditLogs(username,req.getRemoteAddr(),req.getRequestURI(),req.getMethod(), "Access Forbidden");
                MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.userrestriction"));
                return;
            }
        
            LOGGER.debug("Checking if read only groups");
        
            // Read-only members may only use GET; the method comparison is case-sensitive, and the
            // refusal uses 401 rather than the 403 used above.
            if (settings.getReadOnlyGroupsEnabled() && checkIfUserBelongsToReadOnlyGroup(username) && !req.getMethod().equals("GET")) {
                LOGGER.debug("User does not have permission to execute this operation");
                pluginHandler.saveAuditLogs(username,req.getRemoteAddr(),req.getRequestURI(),req.getMethod(),"Access Forbidden");
                MoHttpUtils.sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, "User does not have permission to execute this operation");
                return;
            }
            
            pluginHandler.saveAuditLogs(username,req.getRemoteAddr(),req.getRequestURI(),req.getMethod(),"Successful");
            chain.doFilter(request, response);
            return;
        } catch (Exception e) {
            LOGGER.error("Exception occurred in User restriction filter = "+e);
            throw new ServletException(e);
        }
    }

    /**
     * Returns true at the first configured read-only group the user belongs to, and false for an
     * empty list; the settings value must be an ArrayList or the cast throws ClassCastException.
     */
    public Boolean checkIfUserBelongsToReadOnlyGroup(String username) {
        ArrayList<String> readOnlyGroups = (ArrayList<String>) settings.getReadOnlyGroups();
        for (String group : readOnlyGroups) {
            if (hasMembership(group, username)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns false as soon as the user is in one allowed group and true otherwise, so an empty
     * group list refuses every user.
     */
    public boolean restrictUser(String username) {
        ArrayList<String> groupList = (ArrayList<String>) settings.getGroups();
        for (String group : groupList) {
            if (hasMembership(group, username)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Scans the cookies with an exact, case-sensitive name match and returns the first hit;
     * returns null when the request has no cookies or none matches.
     */
    public static Cookie getCookie(HttpServletRequest request, String cookieName) {
        Cookie[] cookies = request.getCookies();

        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(cookieName)) {
                    return cookie;
                }
            }
        }

        return null;
    }
    @Override
    public void destroy() {

    }
    
    /**
     * Fetches the user's full group list on each call, so the loops above make one userAccessor
     * lookup per configured group.
     */
    private boolean hasMembership(String group, String username) {
        List<String> groupNames = userAccessor.getGroupNamesForUserName(username);
        return groupNames.contains(group);
    }

    /**
     * Tokens of up to three characters are fully starred; longer ones get the three characters
     * around length/2 starred, e.g. "abcdef" (mid 3, positions 2–4) becomes "ab***f".
     */
    public String screenAuthorizationToken(String token) {
        if (token.length() <= 3) {
            token = token.replaceAll(".", "*");
        } else {
            StringBuilder sb = new StringBuilder(token);
            int midAuthorizationToken = token.length() / 2;
            sb.setCharAt(midAuthorizationToken,'*');
            sb.setCharAt(midAuthorizationToken-1,'*');
            sb.setCharAt(midAuthorizationToken+1,'*');
            token = sb.toString();
        }
        return token;
    }
}
