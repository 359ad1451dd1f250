/*
 * Decides from the authentication method name and the Authorization token whether request handling
 * should continue, using the settings flags for the Basic and OAuth cases.
 */
package com.lanvirio.rest.auth.commons.handler;

import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoRESTDecisionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoRESTDecisionHandler.class);
    private MoRESTAuthSettings settings;

    public MoRESTDecisionHandler(MoRESTAuthSettings settings) {
        this.settings = settings;
    }

    public boolean shouldContinue(String method, String authorizationToken) {
        if (StringUtils.equalsIgnoreCase(method, "basic")) {
            LOGGER.info("Basic Authentication is used. Checking if it's an API key");
            // A Basic token containing "mo-" always continues; any other Basic token continues
            // only when the basic-authentication disable flag is set.
            if (StringUtils.contains(authorizationToken, "mo-")) {
                return true;
            } else {
                return settings.getDisableBasicAuthentication();
            }
        } else if (StringUtils.equalsIgnoreCase(method, "oauth")) {
            LOGGER.info("Jira's OAuth Authentication is used. Checking if it's disabled");
            return settings.getDisableJiraAuthentication();
        }

        // Any other method name, including null, continues.
        return true;
    }
}
