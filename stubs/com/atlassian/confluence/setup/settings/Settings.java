package com.atlassian.confluence.setup.settings;

/**
 * Stand-in of Confluence's global settings for running the plug-in without Confluence.
 */
public class Settings {

    private final String baseUrl;
    private final String defaultUsersGroup;

    public Settings(String baseUrl, String defaultUsersGroup) {
        this.baseUrl = baseUrl;
        this.defaultUsersGroup = defaultUsersGroup;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDefaultUsersGroup() {
        return defaultUsersGroup;
    }
}
