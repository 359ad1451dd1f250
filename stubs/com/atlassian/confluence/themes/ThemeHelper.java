package com.atlassian.confluence.themes;

/**
 * Stand-in of Confluence's theme helper for running the plug-in without Confluence: the action's text
 * lookup.
 */
public interface ThemeHelper {

    String getText(String key);
}
