/*
 * Declares host-platform operations: reading the base URL, enforcing websudo on a request,
 * emailing an API key to a user, and sending debug logs through a response.
 */
package com.lanvirio.rest.auth.commons.util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PlatformUtils {
    public String getBaseUrl();
    void enforceWebsudo(HttpServletRequest request, HttpServletResponse response);
    void sendAPIKeyByEmail(String apiKey, String username);
    void downloadDebugLogs(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
