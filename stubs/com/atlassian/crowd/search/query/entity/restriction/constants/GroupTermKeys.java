package com.atlassian.crowd.search.query.entity.restriction.constants;

/**
 * Stand-in of Crowd's group search properties for running the plug-in without Confluence.
 */
public final class GroupTermKeys {

    public static final String NAME = "name";

    private GroupTermKeys() {
    }
}
