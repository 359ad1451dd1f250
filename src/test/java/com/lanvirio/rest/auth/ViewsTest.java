/*
 * Builds every servlet path and page-action path from two name lists in one loop, requests each
 * one as the admin user through the support class's helpers, and stops at the first response that
 * is not a complete, fully rendered page.
 */
package com.lanvirio.rest.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Views: every page of the plug-in renders through the host with no Velocity left in it. */
class ViewsTest extends HostTestSupport {

    /**
     * Finds ${ or $!{, the whole-word directives #if, #else, #end, #foreach and #set, and the
     * $action, $i18n and $req references; because of \b, "#ifdef" and "$actionItem" do not match.
     */
    private static final Pattern UNRENDERED = Pattern.compile("\\$!?\\{|#(if|else|end|foreach|set)\\b|\\$!?(action|i18n|req)\\b");

    @Test
    void everyPageRendersCompletely() throws Exception {
        String[] pages = {"globalsettings", "managetokens", "tokensettings", "iprestriction", "userrestriction",
                "restrictpublicapis", "bypassurl", "ratelimiting", "jwt", "oauthtype", "authtype", "auditlogs",
                "testconfig", "troubleshooting", "instructions", "apitokensinstructions", "configuretokenviarestapi"};
        String[] actions = {"configureprovider", "clientcredentials", "licensing", "configuretokenviarestapi"};
        // One index walks both lists: 17 pages come first, so i = 17 maps to actions[0], which
        // gives /plugins/restauth/configureprovider.action, and the loop makes 21 requests in all.
        for (int i = 0; i < pages.length + actions.length; i++) {
            String path = i < pages.length ? "/plugins/servlet/restauth/" + pages[i]
                    : "/plugins/restauth/" + actions[i - pages.length] + ".action";
            HttpResponse<String> page = get(path, as("admin"));
            assertEquals(200, page.statusCode(), path);
            assertTrue(page.body().contains("</html>"), path + " is cut short");
            assertFalse(UNRENDERED.matcher(page.body()).find(), path + " left Velocity unrendered: " + page.body());
        }
    }
}
