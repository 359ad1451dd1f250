package com.atlassian.jira.user;

/**
 * Stand-in of Jira's user for running the plug-in without Jira.
 */
public interface ApplicationUser {

    String getUsername();

    String getEmailAddress();
}
