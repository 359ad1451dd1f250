package com.atlassian.sal.api.pluginsettings;

/**
 * Stand-in of SAL's plug-in settings factory for running the plug-in without Confluence.
 */
public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}
