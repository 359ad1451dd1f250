package com.atlassian.confluence.setup.settings;

/**
 * Stand-in of Confluence's settings manager for running the plug-in without Confluence.
 */
public interface SettingsManager {

    Settings getGlobalSettings();
}
