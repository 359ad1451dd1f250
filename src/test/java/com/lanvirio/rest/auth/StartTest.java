/*
 * Checks the host's login flow end to end. An anonymous request to a plug-in page is redirected to
 * the login page with that page as its destination. A form login as admin returns a session
 * cookie, and that cookie alone then opens the page.
 */
package com.lanvirio.rest.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The host loads the descriptor, serves the plug-in's pages, and an admin logs in. */
class StartTest extends HostTestSupport {

    @Test
    void adminLogsInAtTheLoginPageAndReachesAPluginPage() throws Exception {
        String page = "/plugins/servlet/restauth/globalsettings";
        HttpResponse<String> anonymous = get(page, null);
        assertEquals(302, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("Location").orElse("").contains("/login.action?os_destination="));

        HttpResponse<String> login = post("/login.action", null,
                Map.of("os_username", "admin", "os_password", "admin", "os_destination", page));
        assertEquals(302, login.statusCode());
        // Keeps only the name=value part of the first Set-Cookie header and drops its attributes.
        String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];

        // No authorization argument is passed, so only the cookie identifies the admin.
        HttpResponse<String> settings = send("GET", page, null, null, "Cookie", cookie);
        assertEquals(200, settings.statusCode());
        assertTrue(settings.body().contains("enableAuthentication"));
    }
}
