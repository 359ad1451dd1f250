/*
 * Configures the plug-in's restriction pages as admin and checks their effect on group-resource
 * calls made with API tokens or plain logins. Each test starts with no stored API tokens, creates
 * them through ApiTokensTest.token, and calls licensed(true) after saving settings. The
 * restricted-public-API test shows that enforcement only begins once licensed. IP rules are
 * checked with real source addresses: from() writes a raw HTTP request over a socket bound to a
 * chosen loopback address, so the host sees that address rather than the client's default.
 */
package com.lanvirio.rest.auth;

import static com.lanvirio.rest.auth.ApiTokensTest.ADMIN;
import static com.lanvirio.rest.auth.ApiTokensTest.GROUPS;
import static com.lanvirio.rest.auth.ApiTokensTest.TOKENS;
import static com.lanvirio.rest.auth.ApiTokensTest.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvirio.rest.auth.commons.entity.MoApiKeysEntity;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rate limiting, IP restriction, group restrictions, restricted public APIs, bypass URLs. */
class RestrictionsTest extends HostTestSupport {

    /**
     * Common prefix of the plug-in's restriction servlets.
     */
    private static final String PAGES = "/plugins/servlet/restauth/";
    private static final String CONTENT = "/rest/api/content";

    /**
     * Runs before every test so that token counts and stored rate-limit windows from earlier tests
     * do not carry over.
     */
    @BeforeEach
    void clearTokens() {
        ApiTokensTest.clearAllTokens();
    }

    /** The status of a GET of the group resource sent from that loopback address. */
    private static int from(String address, String authorization) throws Exception {
        // Binding with port 0 takes any free local port, but the source address is fixed, which is
        // the value the IP rules are matched against.
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(address, 0));
            URI group = URI.create(url(GROUPS));
            socket.connect(new InetSocketAddress(group.getHost(), group.getPort()));
            // A hand-written HTTP/1.1 request with Connection: close. Only the path of GROUPS is
            // sent.
            socket.getOutputStream().write(("GET " + group.getPath() + " HTTP/1.1\r\nHost: localhost\r\nAuthorization: "
                    + authorization + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // Only the status line is read. For example, "HTTP/1.1 403 Forbidden" splits on spaces
            // to "403".
            return Integer.parseInt(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine().split(" ")[1]);
        }
    }

    /**
     * Only the maximum request count varies. The two interval fields are fixed, and the reset
     * check below expects between 61 and 120 seconds.
     */
    private static void rateLimit(String requests) throws Exception {
        assertEquals(200, post(PAGES + "ratelimiting", ADMIN, Map.of("enable-rate-limiting", "true",
                "max-request-count", requests, "interval-count", "2", "maximum-interval", "1")).statusCode());
    }

    @Test
    void pastTheRateLimitCallsGet429WithRateLimitHeaders() throws Exception {
        rateLimit("2");
        String page = get(PAGES + "ratelimiting", ADMIN).body();
        assertTrue(page.contains("name=\"enable-rate-limiting\" value=\"true\" checked"));
        assertTrue(page.contains("name=\"max-request-count\" size=\"5\" value=\"2\""));
        licensed(true);
        String auth = basic("alice", token("alice"));

        // With a limit of 2, the remaining count goes 1 then 0, and the third call gets 429 with
        // remaining still 0.
        HttpResponse<String> first = get(GROUPS, auth);
        assertEquals(200, first.statusCode());
        assertEquals("2", first.headers().firstValue("X-RateLimit-Limit").orElse(null));
        assertEquals("1", first.headers().firstValue("X-RateLimit-Remaining").orElse(null));
        assertEquals("0", get(GROUPS, auth).headers().firstValue("X-RateLimit-Remaining").orElse(null));
        HttpResponse<String> over = get(GROUPS, auth);
        assertEquals(429, over.statusCode());
        assertEquals("0", over.headers().firstValue("X-RateLimit-Remaining").orElse(null));
        int reset = Integer.parseInt(over.headers().firstValue("X-RateLimit-Reset").orElse("-1"));
        // The header defaults to -1 when absent, which fails the range check.
        assertTrue(reset > 60 && reset <= 120, "reset " + reset);
    }

    @Test
    void aPassedRateLimitWindowStartsAgain() throws Throwable {
        rateLimit("1");
        licensed(true);
        // The token is named so that its stored entity can be looked up and its window edited.
        String auth = basic("alice", token("alice", "name", "limited"));
        assertEquals(200, get(GROUPS, auth).statusCode());
        assertEquals(429, get(GROUPS, auth).statusCode());

        MoApiKeysEntity limited = ApiTokensTest.stored("limited");
        // Moving the window start 121 seconds back puts it past the 120-second reset bound, so the
        // next call opens a new window. That call gets 200 with remaining 1 - 1 = 0.
        limited.setWindowStart(new Date(System.currentTimeMillis() - 121_000).toString());
        limited.save();
        HttpResponse<String> again = get(GROUPS, auth);
        assertEquals(200, again.statusCode());
        assertEquals("0", again.headers().firstValue("X-RateLimit-Remaining").orElse(null));
        // The fourth call, run inside inGerman, must still be limited, so the stored window text
        // must still be read correctly there.
        inGerman(() -> assertEquals(429, get(GROUPS, auth).statusCode()));
    }

    @Test
    void ipRestrictionIsValidatedSavedAndEnforced() throws Exception {
        String page = PAGES + "iprestriction";
        // An octet of 300 is refused with 403.
        assertEquals(403, post(page, ADMIN, Map.of("val", "10.0.0.300")).statusCode());
        // A valid single entry sent as val gets 200, yet it is not among the rules shown later.
        assertEquals(200, post(page, ADMIN, Map.of("val", "10.1.0.0/16")).statusCode());
        // The count field says how many restrictedIP[i] entries to read. The /33 prefix exceeds 32
        // bits, so the whole list is refused.
        assertEquals(403, post(page, ADMIN, Map.of("restrictIPEnabled", "true", "idTotalIPParameters", "3",
                "restrictedIP[0]", "127.1.2.3", "restrictedIP[1]", "127.0.5.0/24", "restrictedIP[2]", "10.0.0.0/33")).statusCode());
        assertFalse(get(page, ADMIN).body().contains("127.1.2.3"), "a list with a wrong entry is not saved");
        assertEquals(200, post(page, ADMIN, Map.of("restrictIPEnabled", "true", "idTotalIPParameters", "2",
                "restrictedIP[0]", "127.1.2.3", "restrictedIP[1]", "127.0.5.0/24")).statusCode());
        String shown = get(page, ADMIN).body();
        assertTrue(shown.contains("name=\"restrictIPEnabled\" value=\"true\" checked"));
        assertTrue(shown.contains("value=\"127.1.2.3\"") && shown.contains("value=\"127.0.5.0/24\""));
        assertFalse(shown.contains("/33") || shown.contains("10.1.0.0/16"));

        licensed(true);
        String auth = basic("alice", token("alice"));
        // The test client's own address is in neither rule, so the call is refused.
        assertEquals(403, get(GROUPS, auth).statusCode());
        assertEquals(403, send("GET", GROUPS, auth, null, "X-Forwarded-For", "127.1.2.3").statusCode(), "the caller's own address counts");
        assertEquals(403, from("127.9.9.9", auth));
        assertEquals(200, from("127.1.2.3", auth));
        assertEquals(200, from("127.0.5.77", auth));
    }

    @Test
    void ipRulesMatchExactWildcardAndCidrWithItsEnds() throws Exception {
        // the page takes no wildcard entries, so they are arranged directly
        List<String> rules = List.of("127.10.*", "127.20.1.0/30", "127.30.5.4");
        // Saved through the handler component, so these rules bypass the page's validation.
        component(MoRESTPluginHandler.class).saveIPRestrictionSettings(true, rules);
        licensed(true);
        String auth = basic("alice", token("alice"));
        Map<String, Integer> expected = new LinkedHashMap<>();
        expected.put("127.10.7.8", 200);
        expected.put("127.11.0.1", 403);
        expected.put("127.20.1.0", 200);
        expected.put("127.20.1.2", 200);
        expected.put("127.20.1.3", 200);
        expected.put("127.20.1.4", 403);
        expected.put("127.30.5.4", 200);
        expected.put("127.30.5.40", 403);
        for (Map.Entry<String, Integer> address : expected.entrySet()) {
            assertEquals(address.getValue(), from(address.getKey(), auth), address.getKey());
        }
        // The IPv6 loopback is checked directly against the rule matcher, with no request
        // involved.
        assertFalse(component(MoRESTPluginHandler.class).isInStoredIpAddress(List.of("::1"), rules), "IPv6 is refused");
    }

    @Test
    void accessGroupsAndReadOnlyGroupsAreEnforced() throws Exception {
        String page = PAGES + "userrestriction";
        // Enabling either group restriction with an empty list gets 400.
        assertEquals(400, post(page, ADMIN, Map.of("restrictGroupEnabled", "true", "groups", "")).statusCode());
        assertEquals(400, post(page, ADMIN, Map.of("readOnlyGroupsEnabled", "true", "readOnlyGroups", "")).statusCode());
        assertEquals(200, post(page, ADMIN, Map.of("restrictGroupEnabled", "true", "groups", "developers,confluence-administrators",
                "readOnlyGroupsEnabled", "true", "readOnlyGroups", "developers")).statusCode());
        String shown = get(page, ADMIN).body();
        assertTrue(shown.contains("name=\"groups\" size=\"80\" value=\"developers,confluence-administrators\""));
        assertTrue(shown.contains("name=\"readOnlyGroups\" size=\"80\" value=\"developers\""));

        licensed(true);
        // bob is outside both access groups, and a guest cookie does not change that.
        assertEquals(403, get(GROUPS, as("bob")).statusCode());
        assertEquals(403, send("GET", GROUPS, as("bob"), null, "Cookie", "mo.confluence-sso.guestcookie=1").statusCode());
        assertEquals(200, get(GROUPS, as("alice")).statusCode());
        // alice may read, but the test expects her POST to be refused with 401 because read-only
        // groups are enforced on non-GET calls.
        assertEquals(401, send("POST", GROUPS, as("alice"), "").statusCode());
        // not read-only: the POST reaches the host, which has no POST there
        assertEquals(405, send("POST", GROUPS, ADMIN, "").statusCode());
    }

    @Test
    void tokenGenerationGroupsDecideWhoMayCreateTokens() throws Exception {
        // Keys are created before the restriction is saved, so bob still has a token to try
        // generatetoken with.
        String bobKey = token("bob");
        String aliceKey = token("alice");
        assertEquals(200, post(PAGES + "userrestriction", ADMIN, Map.of("restrictTokenGenerationGroupEnabled", "true",
                "restrictTokenGenerationGroups", "developers")).statusCode());
        String refusal = "You are not allowed to create API tokens.";
        assertTrue(get(TOKENS, as("bob")).body().contains(refusal));
        assertFalse(get(TOKENS, as("alice")).body().contains(refusal));

        String json = "{\"name\": \"over-rest\", \"expiryTime\": \"never\"}";
        // generatetoken takes a GET with a JSON body. bob, outside developers, gets 403 and alice
        // gets 200.
        assertEquals(403, send("GET", PAGES + "generatetoken", basic("bob", bobKey), json, "Content-Type", "application/json").statusCode());
        assertEquals(200, send("GET", PAGES + "generatetoken", basic("alice", aliceKey), json, "Content-Type", "application/json").statusCode());
    }

    @Test
    void restrictedPublicApisRefuseAnonymousCalls() throws Exception {
        String page = PAGES + "restrictpublicapis";
        // Only the admin may change or view the list: alice's POST gets 403 and her GET is
        // redirected.
        assertEquals(403, post(page, as("alice"), Map.of("apiUrl", CONTENT)).statusCode());
        assertEquals(302, get(page, as("alice")).statusCode());
        // The bare /rest/ prefix and a blank path are both refused with 400.
        assertEquals(400, post(page, ADMIN, Map.of("apiUrl", "/rest/")).statusCode());
        assertEquals(400, post(page, ADMIN, Map.of("apiUrl", " ")).statusCode());
        assertEquals(200, post(page, ADMIN, Map.of("apiUrl", CONTENT)).statusCode());
        assertTrue(get(page, ADMIN).body().contains("<td>" + CONTENT + "</td>"));
        // Unlicensed, the anonymous call reaches the host, which has no such resource and answers
        // 404.
        assertEquals(404, get(CONTENT, null).statusCode());

        licensed(true);
        // Once licensed, anonymous calls to the listed path get 401. Signed-in calls, and paths
        // that are not listed, still reach the host's 404.
        assertEquals(401, get(CONTENT, null).statusCode());
        assertEquals(404, get(CONTENT, as("alice")).statusCode());
        assertEquals(404, get("/rest/api/space", null).statusCode());
        // The entry is removed by DELETE with its path as id, and afterwards anonymous calls get
        // the host's 404 again.
        assertEquals(403, send("DELETE", page + "?id=" + CONTENT, as("alice"), null).statusCode());
        assertEquals(200, send("DELETE", page + "?id=" + CONTENT, ADMIN, null).statusCode());
        assertFalse(get(page, ADMIN).body().contains("<td>" + CONTENT + "</td>"));
        assertEquals(404, get(CONTENT, null).statusCode());
    }

    @Test
    void bypassUrlsAreSkippedByTheFilter() throws Exception {
        String page = PAGES + "bypassurl";
        licensed(true);
        String auth = basic("alice", token("alice"));
        assertEquals(200, get(GROUPS, auth).statusCode());
        // A bare /rest prefix is refused with or without a trailing space.
        assertEquals(400, post(page, ADMIN, Map.of("action", "/rest")).statusCode());
        assertEquals(400, post(page, ADMIN, Map.of("action", "/rest ")).statusCode());
        assertEquals(403, post(page, as("alice"), Map.of("action", GROUPS)).statusCode());
        assertEquals(302, get(page, null).statusCode());
        assertEquals(200, post(page, ADMIN, Map.of("action", GROUPS)).statusCode());
        assertTrue(get(page, ADMIN).body().contains("<td>" + GROUPS + "</td>"));
        // A path already listed as a bypass URL cannot also be a restricted public API.
        assertEquals(400, post(PAGES + "restrictpublicapis", ADMIN, Map.of("apiUrl", GROUPS)).statusCode());
        // the token is not looked at, so the host takes it for a wrong password
        assertEquals(401, get(GROUPS, auth).statusCode());

        assertEquals(403, send("DELETE", page + "?id=" + GROUPS, as("alice"), null).statusCode());
        assertEquals(200, send("DELETE", page + "?id=" + GROUPS, ADMIN, null).statusCode());
        assertFalse(get(page, ADMIN).body().contains("<td>" + GROUPS + "</td>"));
        // Once the bypass entry is deleted, the filter reads the token again and the call passes.
        assertEquals(200, get(GROUPS, auth).statusCode());
    }
}
