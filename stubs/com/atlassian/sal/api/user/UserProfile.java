package com.atlassian.sal.api.user;

/**
 * Stand-in of SAL's user profile for running the plug-in without Confluence.
 */
public interface UserProfile {

    UserKey getUserKey();

    String getUsername();
}
