package com.atlassian.sal.api.pluginsettings;

/**
 * Stand-in of SAL's plug-in settings store for running the plug-in without Confluence.
 */
public interface PluginSettings {

    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
