/*
 * Logs an already identified Jira user into a session by passing the request, response and user to
 * the Seraph authenticator from the security config. It works only when that authenticator is a
 * DefaultAuthenticator, whose non-public session method is reached through reflection, and it
 * returns that method's Boolean result. Any other authenticator type, a non-Boolean result or a
 * reflection failure is logged and yields false.
 */
package com.lanvirio.rest.auth.commons.handler;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoAuthenticationHandler {
    private final Logger LOGGER = LoggerFactory.getLogger(MoAuthenticationHandler.class);

    /**
     * Reassigned on every call from the security config, so the field holds whatever the latest
     * call found and is shared by all calls on this instance.
     */
    private DefaultAuthenticator authenticator;

    public boolean authenticateUser(HttpServletRequest req, HttpServletResponse resp, ApplicationUser user) {
        try {
            Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
            if (originalAuthenticator instanceof DefaultAuthenticator) {
                authenticator = (DefaultAuthenticator) originalAuthenticator;
            } else {
                authenticator = null;
                LOGGER.error("Wrong authenticator type. Waiting default instead of "
                        + originalAuthenticator.getClass().getCanonicalName());
            }

            if (null == authenticator) {
                return false;
            }

            // authoriseUserAndEstablishSession is not public, so it is called via reflection
            Class<?> defaultAuthenticatorClass = DefaultAuthenticator.class;
            // getDeclaredMethod searches DefaultAuthenticator itself, so these types must match
            // its declaration exactly, or NoSuchMethodException leads to false.
            Class<?>[] parameterTypes = { HttpServletRequest.class, HttpServletResponse.class, Principal.class };
            Object[] parameters = { req, resp, user };
            Method authoriseUserAndEstablishSessionMethod = defaultAuthenticatorClass
                    .getDeclaredMethod("authoriseUserAndEstablishSession", parameterTypes);
            // Without this, invoke on the non-public method throws IllegalAccessException.
            authoriseUserAndEstablishSessionMethod.setAccessible(true);
            Object invokeResult = authoriseUserAndEstablishSessionMethod.invoke(authenticator, parameters);

            if (invokeResult instanceof Boolean) {
                return (boolean) invokeResult;
            } else {
                LOGGER.error("Return type mismatch. Waiting bool instead of {}",
                        invokeResult.getClass().getCanonicalName());
            }

        } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException
                | InvocationTargetException e) {
            // An exception thrown inside the invoked method arrives wrapped in
            // InvocationTargetException and is handled here too, so callers see only false.
            LOGGER.error("Unexpected error while authentication [" + user.getUsername()
                    + "]. Try to authenticate in other way. Details: {}", e.getMessage());
        }

        return false;
    }
}
