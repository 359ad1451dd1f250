package com.atlassian.crowd.embedded.api;

/**
 * Stand-in of Crowd's directory group for running the plug-in without Confluence.
 */
public interface Group {

    String getName();
}
