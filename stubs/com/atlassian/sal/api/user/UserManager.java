package com.atlassian.sal.api.user;

/**
 * Stand-in of SAL's user manager for running the plug-in without Confluence.
 */
public interface UserManager {

    /** The logged-in user of this request, or null. */
    UserProfile getRemoteUser();

    /** The user of that name, or null. */
    UserProfile getUserProfile(String username);

    boolean isAdmin(UserKey userKey);

    boolean isUserInGroup(String username, String group);

    /** The user of that name, or null. */
    UserProfile resolve(String username);
}
