package com.atlassian.sal.api.websudo;

/**
 * Stand-in of SAL's "no web sudo session" signal for running the plug-in without Confluence.
 */
public class WebSudoSessionException extends Exception {

    public WebSudoSessionException(String message) {
        super(message);
    }
}
