package com.atlassian.extras.api.confluence;

/**
 * Stand-in of Atlassian Extras' Confluence licence for running the plug-in without Confluence.
 */
public interface ConfluenceLicense {

    int getMaximumNumberOfUsers();
}
