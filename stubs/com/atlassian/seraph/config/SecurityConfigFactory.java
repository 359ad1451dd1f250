package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;

/**
 * Stand-in of Seraph's configuration lookup for running the plug-in without Confluence: the host
 * logs in with the default authenticator.
 */
public final class SecurityConfigFactory {

    private static final Authenticator AUTHENTICATOR = new DefaultAuthenticator();

    private SecurityConfigFactory() {
    }

    public static SecurityConfig getInstance() {
        return () -> AUTHENTICATOR;
    }
}
