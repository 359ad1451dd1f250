package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;

/**
 * Stand-in of Seraph's security configuration for running the plug-in without Confluence.
 */
public interface SecurityConfig {

    Authenticator getAuthenticator();
}
