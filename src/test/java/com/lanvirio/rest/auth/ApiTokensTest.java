/*
 * Drives the token features through pages and REST calls: saving global settings, creating and
 * deleting personal and universal tokens, the expiry and count policy, and authenticating
 * /rest/api calls with a token as Basic or Bearer. token() creates a key through the managetokens
 * POST and reads it from the JSON answer. stored() reaches the saved entity to set what no page
 * sets, such as a past expiry. Because the inherited reset removes only the plain setting keys,
 * clearTokens also deletes every token entity and the universal key list before each test.
 */
package com.lanvirio.rest.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanvirio.rest.auth.commons.MoApiKeysService;
import com.lanvirio.rest.auth.commons.entity.MoApiKeysEntity;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Global settings, personal and universal API tokens, token policy, REST calls with a token. */
class ApiTokensTest extends HostTestSupport {

    /**
     * GROUPS is the REST call used to see whether a credential gets through, and ADMIN is the
     * admin's Basic header built once.
     */
    static final String TOKENS = "/plugins/servlet/restauth/managetokens";
    static final String GROUPS = "/rest/api/group";
    static final String ADMIN = as("admin");

    /** Tokens live in ActiveObjects and under per-user setting keys, which the settings reset leaves. */
    @BeforeEach
    void clearTokens() {
        clearAllTokens();
    }

    /**
     * Deletes all token entities, then removes the setting whose key is the API-keys key joined to
     * the universal-keys key. The enum-based reset never reaches that joined key.
     */
    static void clearAllTokens() {
        component(MoApiKeysService.class).deleteApiKeys();
        component(PluginSettingsFactory.class).createGlobalSettings().remove(
                MoPluginConstants.SettingsConstants.API_KEYS.getKey() + MoPluginConstants.ApiConstants.UNIVERSAL_API_KEYS.getKey());
    }

    /** Creates a token as that user on the tokens page (never expiring, basic form unless fields say else); gives the key. */
    static String token(String user, String... fields) throws Exception {
        // Defaults are a unique name from nanoTime, the basic form and an empty expiry, which
        // means the token never expires. Fields are name/value pairs that override these in order,
        // e.g. token("alice", "name", "x") changes only the name, so they must come in pairs.
        Map<String, String> form = new HashMap<>(Map.of("name", "t" + System.nanoTime(), "keyType", "basic", "expiryTime", ""));
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        // Any answer but 200 fails the test and shows the body.
        HttpResponse<String> created = post(TOKENS, as(user), form);
        assertEquals(200, created.statusCode(), created.body());
        return new JSONObject(created.body()).getString("key");
    }

    /** The stored token of that name, to arrange what no page sets. */
    static MoApiKeysEntity stored(String name) {
        // Throws NoSuchElementException when no stored token has that name.
        return component(MoApiKeysService.class).all().stream().filter(k -> name.equals(k.getName())).findFirst().orElseThrow();
    }

    /** The id a tokens page gives the Delete button of the token of that name. */
    private static String idOf(String page, String name) {
        // The lazy .*? takes the first data-id after the name's cell. Without DOTALL the match
        // cannot cross a line break, so the cell and its button must be on one line of the page.
        Matcher m = Pattern.compile("<td>" + name + "</td>.*?data-id=\"([^\"]+)\"").matcher(page);
        assertTrue(m.find(), name + " listed");
        return m.group(1);
    }

    @Test
    void globalSettingsAreShownAndSaved() throws Exception {
        String page = "/plugins/servlet/restauth/globalsettings";
        // Licensed, so the groups call with the admin password passes before any setting changes.
        licensed(true);
        assertEquals(200, get(GROUPS, ADMIN).statusCode());
        // A non-admin's save is refused with 403.
        assertEquals(403, post(page, as("bob"), Map.of("enableAuthentication", "true")).statusCode());
        assertEquals(200, post(page, ADMIN, Map.of("disableBasicAuthentication", "true", "allowPATTokens", "true")).statusCode());

        // Only the posted boxes come back checked, while enableAuthentication and
        // allowUsersToCreateTokens, not sent, show unchecked.
        String shown = get(page, ADMIN).body();
        assertTrue(shown.contains("name=\"enableAuthentication\" value=\"true\">"));
        assertTrue(shown.contains("name=\"disableBasicAuthentication\" value=\"true\" checked"));
        assertTrue(shown.contains("name=\"allowUsersToCreateTokens\" value=\"true\">"));
        assertTrue(shown.contains("name=\"allowPATTokens\" value=\"true\" checked"));
        // Although bob passes userName alice, the token is listed on bob's own page.
        token("bob", "name", "bobs", "userName", "alice");
        assertTrue(get(TOKENS, as("bob")).body().contains("<td>bobs</td>"), "a user's token is the user's own");
        // authentication off: the filter lets basic authentication with a password pass
        assertEquals(200, get(GROUPS, ADMIN).statusCode());
        // With authentication on and basic authentication disabled together, the same admin
        // password call now gets 400.
        post(page, ADMIN, Map.of("enableAuthentication", "true", "disableBasicAuthentication", "true"));
        // basic authentication with a password is now taken for a token, and refused
        assertEquals(400, get(GROUPS, ADMIN).statusCode());
    }

    @Test
    void personalTokensAreCreatedListedMailedAndDeleted() throws Exception {
        // A name of a single space is refused with 400.
        assertEquals(400, post(TOKENS, as("alice"), Map.of("name", " ", "expiryTime", "")).statusCode());
        // A basic key is "mo-api-" followed by 24 word characters.
        assertTrue(token("alice", "name", "never").matches("mo-api-\\w{24}"));
        // A custom expiry of count 10 with interval 5. A bearer key decodes from Base64 to
        // "alice:" followed by a key of the basic form.
        String bearer = token("alice", "name", "tendays", "keyType", "bearer",
                "expiryTime", "custom", "expiry_interval", "5", "expiry_interval_count", "10");
        assertTrue(new String(Base64.getDecoder().decode(bearer), StandardCharsets.UTF_8).matches("alice:mo-api-\\w{24}"));

        String page = get(TOKENS, as("alice")).body();
        // The never-expiring token shows an empty expiry cell, and tendays shows a filled one.
        assertTrue(page.matches("(?s).*<td>never</td><td>[^<]+</td><td></td>.*"));
        assertTrue(page.matches("(?s).*<td>tendays</td><td>[^<]+</td><td>[^<]+</td>.*"));
        // bob cannot delete alice's token, even by naming her in currentUserToDisplayTokens, while
        // alice can delete her own.
        String others = TOKENS + "?id=" + idOf(page, "tendays");
        assertEquals(403, send("DELETE", others, as("bob"), null).statusCode());
        assertEquals(403, send("DELETE", others + "&currentUserToDisplayTokens=alice", as("bob"), null).statusCode());
        assertEquals(200, send("DELETE", TOKENS + "?id=" + idOf(page, "never"), as("alice"), null).statusCode());
        page = get(TOKENS, as("alice")).body();
        assertFalse(page.contains("<td>never</td>"));
        assertTrue(page.contains("<td>tendays</td>"));

        // A GreenMail SMTP server on a dynamic loopback port, whose address is handed to the host
        // through host.smtp. The finally clears the property and stops the server.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.start();
        System.setProperty("host.smtp", "127.0.0.1:" + mail.getSmtp().getPort());
        try {
            String mailed = token("alice", "sendTokenViaEmail", "true");
            // Waits up to 5 seconds for one message, which must go to alice's address and contain
            // the new key.
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage message = mail.getReceivedMessages()[0];
            assertEquals("alice@localhost", message.getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(message).contains(mailed));
        } finally {
            System.clearProperty("host.smtp");
            mail.stop();
        }
    }

    @Test
    void universalTokensAreMadeByAdminsAndWorkForAnyUser() throws Exception {
        licensed(true);
        // A non-admin asking for a universal token gets 403.
        assertEquals(403, post(TOKENS, as("alice"), Map.of("name", "u", "expiryTime", "", "isUniversal", "true")).statusCode());
        // A universal key starts with "mo-uni-" and is accepted with any user name in the Basic
        // header.
        String key = token("admin", "name", "uni", "isUniversal", "true");
        assertTrue(key.startsWith("mo-uni-"));
        assertEquals(200, get(GROUPS, basic("bob", key)).statusCode());
        assertEquals(200, get(GROUPS, basic("alice", key)).statusCode());

        String page = get(TOKENS, ADMIN).body();
        // Once the token is deleted, the same key is refused with 400.
        assertEquals(200, send("DELETE", TOKENS + "?id=" + idOf(page, "uni"), ADMIN, null).statusCode());
        assertFalse(get(TOKENS, ADMIN).body().contains("<td>uni</td>"));
        assertEquals(400, get(GROUPS, basic("bob", key)).statusCode());
    }

    @Test
    void tokenPolicyLimitsExpiryAndCount() throws Exception {
        String settings = "/plugins/servlet/restauth/tokensettings";
        // alice posting the policy form gets a 302 instead of a save.
        assertEquals(302, post(settings, as("alice"), Map.of("manage-api-keys-max-tokens-form-submitted", "true",
                "set-max-tokens", "true", "maximum-token-count", "9")).statusCode());
        // A maximum-expiry-count of 0, sent without the form flags, is answered with 400.
        assertEquals(400, post(settings, ADMIN, Map.of("maximum-expiry-count", "0")).statusCode());
        // Sets the policy to an expiry of at most count 2 at interval 5 and to one token per user.
        assertEquals(200, post(settings, ADMIN, Map.of("manage-api-keys-expiry-form-submitted", "true",
                "set-max-expiry", "true", "maximum-expiry-count", "2", "maximum-expiry-interval", "5")).statusCode());
        assertEquals(200, post(settings, ADMIN, Map.of("manage-api-keys-max-tokens-form-submitted", "true",
                "set-max-tokens", "true", "maximum-token-count", "1")).statusCode());
        // The page renders the stored policy values back.
        String shown = get(settings, ADMIN).body();
        assertTrue(shown.contains("name=\"set-max-expiry\" value=\"true\" checked"));
        assertTrue(shown.contains("name=\"maximum-expiry-count\" size=\"4\" value=\"2\""));
        assertTrue(shown.contains("<option value=\"5\" selected>"));
        assertTrue(shown.contains("name=\"maximum-token-count\" size=\"4\" value=\"1\""));

        // Under this policy, an empty (never) expiry and a count of 3, above the maximum of 2,
        // both get 400, and a count of 0 gets 403. A count of 2 succeeds, and the next token then
        // hits the one-token limit with 403.
        assertEquals(400, create("alice", "", "5", "1"));
        assertEquals(400, create("alice", "custom", "5", "3"));
        assertEquals(403, create("alice", "custom", "5", "0"));
        assertEquals(200, create("alice", "custom", "5", "2"));
        assertEquals(403, create("alice", "custom", "5", "1"));
        // administrators are not held to the count
        assertEquals(200, create("admin", "custom", "5", "1"));
        assertEquals(200, create("admin", "custom", "5", "1"));
    }

    /**
     * Gives only the status, for policy checks that need no key.
     */
    private static int create(String user, String expiryTime, String interval, String count) throws Exception {
        return post(TOKENS, as(user), Map.of("name", "t" + System.nanoTime(), "keyType", "basic", "expiryTime", expiryTime,
                "expiry_interval", interval, "expiry_interval_count", count)).statusCode();
    }

    @Test
    void apiTokenLogsTheUserInBehindTheLicence() throws Exception {
        // Keys made while unlicensed are refused with 401 until a licence is set. Bearer sends the
        // whole Base64 key, while Basic pairs the user with the raw key.
        String key = token("alice");
        String bearer = token("alice", "keyType", "bearer", "expiryTime", "custom", "expiry_interval", "5", "expiry_interval_count", "1");
        assertEquals(401, get(GROUPS, basic("alice", key)).statusCode());

        licensed(true);
        assertEquals(200, get(GROUPS, basic("alice", key)).statusCode());
        assertEquals(200, get(GROUPS, "Bearer " + bearer).statusCode());
    }

    @Test
    void wrongUnknownExpiredAndMissingTokensAreRefused() throws Throwable {
        licensed(true);
        String key = token("alice", "name", "soon", "expiryTime", "custom", "expiry_interval", "5", "expiry_interval_count", "1");
        // A wrong key with the known prefix gets 401. An unknown user gets 400 with "No user
        // exists", and a user with no keys gets 400 with "No API key is configured".
        assertEquals(401, get(GROUPS, basic("alice", "mo-api-wrong")).statusCode());
        assertTrue(refused(400, basic("nobody", key)).contains("No user exists"));
        assertTrue(refused(400, basic("bob", "mo-api-none")).contains("No API key is configured"));
        assertEquals(200, get(GROUPS, basic("alice", key)).statusCode());
        // The same call still passes under a German default locale.
        inGerman(() -> assertEquals(200, get(GROUPS, basic("alice", key)).statusCode()));

        // Moves the stored expiry to one minute ago, written in Date.toString form, and saves it.
        // The refusal mentions expiry in both locales.
        MoApiKeysEntity soon = stored("soon");
        soon.setExpiryDate(new Date(System.currentTimeMillis() - 60_000).toString());
        soon.save();
        assertTrue(refused(400, basic("alice", key)).contains("expired"));
        inGerman(() -> assertTrue(refused(400, basic("alice", key)).contains("expired")));
        // An expiry that is not a date is also refused as expired.
        soon.setExpiryDate("soon");
        soon.save();
        assertTrue(refused(400, basic("alice", key)).contains("expired"), "an expiry that cannot be read");
    }

    /**
     * Asserts the status of a groups call with that header and gives the body for message checks.
     */
    private static String refused(int status, String authorization) throws Exception {
        HttpResponse<String> response = get(GROUPS, authorization);
        assertEquals(status, response.statusCode());
        return response.body();
    }

    @Test
    void numericUserPassesAsPersonalAccessTokenOnlyWhenAllowed() throws Exception {
        licensed(true);
        // A Bearer value that decodes to an all-digit user and a secret is taken as a personal
        // access token, and is refused with 400 while such tokens are disabled.
        String pat = "Bearer " + Base64.getEncoder().encodeToString("1234567890:secret".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> refused = get("/rest/api/content", pat);
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("PAT Tokens are disabled"));

        // Once allowed, the call is no longer refused by the token check and ends in 404 for this
        // content path.
        post("/plugins/servlet/restauth/globalsettings", ADMIN, Map.of("enableAuthentication", "true", "allowPATTokens", "true"));
        assertEquals(404, get("/rest/api/content", pat).statusCode());
    }
}
