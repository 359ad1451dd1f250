package com.atlassian.confluence.security.websudo;

/**
 * Stand-in of Confluence's web sudo manager for running the plug-in without Confluence. The code only
 * receives it.
 */
public interface WebSudoManager {
}
