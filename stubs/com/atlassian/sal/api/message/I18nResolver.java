package com.atlassian.sal.api.message;

/**
 * Stand-in of SAL's message lookup for running the plug-in without Confluence.
 */
public interface I18nResolver {

    /** The text of that key, or the key itself when it has none. */
    String getText(String key);
}
