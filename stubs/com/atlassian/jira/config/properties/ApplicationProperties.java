package com.atlassian.jira.config.properties;

/**
 * Stand-in of Jira's application properties for running the plug-in without Jira.
 */
public interface ApplicationProperties {

    String getString(String key);
}
