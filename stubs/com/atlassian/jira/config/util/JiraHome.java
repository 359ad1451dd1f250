package com.atlassian.jira.config.util;

import java.io.File;

/**
 * Stand-in of Jira's home folder for running the plug-in without Jira.
 */
public interface JiraHome {

    File getLogDirectory();
}
