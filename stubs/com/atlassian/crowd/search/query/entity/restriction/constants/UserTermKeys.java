package com.atlassian.crowd.search.query.entity.restriction.constants;

/**
 * Stand-in of Crowd's user search properties for running the plug-in without Confluence.
 */
public final class UserTermKeys {

    public static final String DISPLAY_NAME = "displayName";

    private UserTermKeys() {
    }
}
