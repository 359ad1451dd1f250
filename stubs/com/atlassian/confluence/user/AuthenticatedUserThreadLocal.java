package com.atlassian.confluence.user;

/**
 * Stand-in of Confluence's holder of the request's user for running the plug-in without Confluence.
 * The host's login step sets it for each request and clears it (set(null)) afterwards.
 */
public final class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }

    /** The user's name, or null when nobody is logged in. */
    public static String getUsername() {
        ConfluenceUser user = USER.get();
        return user == null ? null : user.getName();
    }
}
