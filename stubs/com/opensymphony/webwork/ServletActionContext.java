package com.opensymphony.webwork;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in of WebWork's request context for running the plug-in without Confluence. The host sets
 * the request and response of the action it runs on this thread.
 */
public class ServletActionContext {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    public static void setResponse(HttpServletResponse response) {
        RESPONSE.set(response);
    }
}
