package com.atlassian.json.jsonorg;

/**
 * Stand-in of Atlassian's org.json repackaging for running the plug-in without Confluence: the error
 * of a JSON call (org.json's, handed on).
 */
public class JSONException extends RuntimeException {

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
