package com.atlassian.crowd.embedded.api;

/**
 * Stand-in of Crowd's directory user for running the plug-in without Confluence.
 */
public interface User {

    String getName();

    String getDisplayName();

    String getEmailAddress();
}
