package com.atlassian.user;

/**
 * Stand-in of Atlassian User's user for running the plug-in without Confluence.
 */
public interface User {

    String getName();
}
