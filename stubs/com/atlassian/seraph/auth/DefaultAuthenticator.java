package com.atlassian.seraph.auth;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in of Seraph's default authenticator for running the plug-in without Confluence.
 */
public class DefaultAuthenticator implements Authenticator {

    /** The session attribute that holds the logged-in user. */
    private static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";

    /**
     * Always true here, unlike Seraph, which may refuse the login.
     */
    protected boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response,
            Principal principal) {
        request.getSession(true).setAttribute(LOGGED_IN_KEY, principal);
        return true;
    }
}
