/*
 * Unchecked exception that pairs a fixed error code with that code's message text. Callers can
 * catch this one type and branch on getErrorCode(), while the wording stays tied to the enum
 * constant.
 */
package com.lanvirio.rest.auth.commons.exceptions;

/**
 * Unchecked exception carrying one of the plugin's error codes; its message is the code's message.
 */
public class MoPluginException extends RuntimeException {

    /**
     * Each constant carries its own message, and the constructor copies it into the exception
     * message, so editing a constant's text changes what callers and logs see.
     */
    public enum PluginErrorCode {
        INCORRECT_USERNAME("The username received from the provider is not correct."),
        INVALID_API_KEY("The API key is not valid."),
        NO_API_KEY_CONFIGURED("No API key is configured for this user."),
        PASSING_FOR_PAT("The username is numeric, so the token is passed on as a personal access token."),
        RATE_LIMIT_EXCEEDED("Too many requests. The rate limit for this API key is exceeded."),
        Token_Expired("The API key has expired."),
        UNKNOWN("An unknown error occurred."),
        USER_DOES_NOT_EXIST("No user exists with this username.");

        private String message;

        PluginErrorCode(String message){ this.message = message; }

        public String getMessage(){ return message; }
    }

    private final PluginErrorCode errorCode;

    public MoPluginException(PluginErrorCode errorCode) {
        // The argument is evaluated before super runs, so a null errorCode throws
        // NullPointerException here instead of building an exception without a code.
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public PluginErrorCode getErrorCode() {
        return errorCode;
    }
}
