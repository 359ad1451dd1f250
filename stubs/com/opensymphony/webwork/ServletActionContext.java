package com.opensymphony.webwork;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in of WebWork's request context for running the plug-in without Confluence. The host sets
 * the request of the action it runs on this thread.
 */
public class ServletActionContext {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
