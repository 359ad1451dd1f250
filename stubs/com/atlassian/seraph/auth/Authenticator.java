package com.atlassian.seraph.auth;

/**
 * Stand-in of Seraph's authenticator for running the plug-in without Confluence.
 */
public interface Authenticator {
}
