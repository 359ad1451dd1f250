/*
 * Drives the plug-in's OAuth settings over HTTP against the running host and the mock OAuth 2
 * server, then checks how each setting changes REST calls. Settings are posted with admin
 * credentials to the provider page and to the token-type servlet. Later calls to the group
 * resource carry tokens minted by MOCK, so several tests first configure the mock as a custom
 * provider and call licensed(true). The fetch-token test follows the authorization-code redirects
 * out to the mock and back to the plug-in's token page.
 */
package com.lanvirio.rest.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;


import org.junit.jupiter.api.Test;

/** The OAuth provider's settings and its access tokens. */
class OAuthProviderTest extends ProviderTestSupport {

    /**
     * One page both saves and renders provider settings, so each save's response body is searched
     * for errors, the success message and the stored values.
     */
    private static final String PROVIDER_PAGE = "/plugins/restauth/configureprovider.action";

    /**
     * Copies the fields into a mutable map so an immutable Map.of argument can be passed. A
     * caller's own oauthProvider or providerSubmitted entry is overwritten by the fixed pair.
     */
    private static HttpResponse<String> saveProvider(String provider, Map<String, String> fields) throws Exception {
        Map<String, String> form = new HashMap<>(fields);
        form.put("providerSubmitted", "true");
        form.put("oauthProvider", provider);
        return post(PROVIDER_PAGE, as("admin"), form);
    }

    /** The mock as a custom provider whose userinfo names the user in the given attribute; access tokens accepted. */
    private static void useMockProvider(String usernameAttribute) throws Exception {
        // The mock's userinfo serves as the introspection endpoint, so the usernameAttribute picks
        // which claim of its answer names the user. The client ID matches the audience that
        // token() puts in its tokens.
        saveProvider("custom", Map.of("introspectionEndpoint", mock("/default/userinfo"), "usernameAttribute", usernameAttribute,
                "authEndpointForCustomProvider", mock("/default/authorize"), "tokenEndpointForCustomProvider", mock("/default/token"),
                "clientID", "confluence", "clientSecret", "s3cret", "scope", "openid"));
        // Selects Authorization as the current token type so that bearer tokens are handled
        // through the provider. The response is not checked here.
        post("/plugins/servlet/restauth/oauthtype", as("admin"), Map.of("currentSelection", "Authorization"));
    }

    /**
     * Mints a token from the mock's "default" issuer with the given subject and audience
     * "confluence", serialized to its compact dotted form.
     */
    private static String token(String subject) {
        return MOCK.issueToken("default", subject, "confluence").serialize();
    }

    @Test
    void everyProviderIsValidatedAndItsEndpointsAreDerivedSavedAndShown() throws Exception {
        String[][] providers = {
            // provider, required field, its value, authorize, token and userinfo endpoints, error when it is missing
            {"Keycloak", "keycloakRealm", "demo", "https://kc.test/auth/realms/demo/protocol/openid-connect/auth",
                "https://kc.test/auth/realms/demo/protocol/openid-connect/token",
                "https://kc.test/auth/realms/demo/protocol/openid-connect/userinfo", "The Keycloak realm cannot be empty."},
            {"Azure AD", "azureAdTenantID", "t1", "https://login.microsoftonline.com/t1/oauth2/v2.0/authorize",
                "https://login.microsoftonline.com/t1/oauth2/token", "https://graph.microsoft.com/v1.0/me",
                "The Azure AD tenant ID cannot be empty."},
            {"Salesforce", "salesforceDomain", "acme.my.salesforce.com", "https://login.salesforce.com/services/oauth2/authorize",
                "https://login.salesforce.com/services/oauth2/token", "https://acme.my.salesforce.com/services/oauth2/userinfo",
                "The Salesforce domain cannot be empty."},
            {"AWS Cognito", "awsCognitoDomainName", "app.auth.test", "https://app.auth.test/oauth2/authorize",
                "https://app.auth.test/oauth2/token", "https://app.auth.test/oauth2/userInfo", "The domain name cannot be empty."},
            {"Okta", "oktaDomainName", "dev.okta.test", "https://dev.okta.test/oauth2/default/v1/authorize",
                "https://dev.okta.test/oauth2/default/v1/token", "https://dev.okta.test/oauth2/default/v1/userinfo",
                "The domain name cannot be empty."},
            {"custom", "introspectionEndpoint", "https://idp.test/userinfo", "https://idp.test/authorize", "https://idp.test/token",
                "https://idp.test/userinfo", "The introspection endpoint cannot be empty."},
            {"Github", null, null, "https://github.com/login/oauth/authorize", "https://github.com/login/oauth/access_token",
                "https://api.github.com/user", null},
        };
        // Providers are saved in row order, so after the loop Github is the stored provider, which
        // the fresh GET below relies on.
        for (String[] p : providers) {
            // keycloakHost is sent for every provider, but only the Keycloak row's expected
            // endpoints contain it. A HashMap is used so the required field can be added later.
            Map<String, String> fields = new HashMap<>(Map.of("clientID", "id-" + p[0], "clientSecret", "secret", "scope", "openid",
                    "usernameAttribute", "email", "keycloakHost", "https://kc.test"));
            // A custom provider takes its authorize and token endpoints as given, and its userinfo
            // endpoint is the required introspectionEndpoint, so all three expected values equal
            // the inputs.
            if ("custom".equals(p[0])) {
                fields.putAll(Map.of("authEndpointForCustomProvider", p[3], "tokenEndpointForCustomProvider", p[4]));
            }
            // Github has no required field and skips this step. Every other provider must first be
            // refused with its own error and no success message, and only then does the field get
            // added.
            if (p[1] != null) {
                String refused = saveProvider(p[0], fields).body();
                assertTrue(refused.contains("Error: " + p[6]), p[0]);
                assertFalse(refused.contains("Settings saved."), p[0]);
                fields.put(p[1], p[2]);
            }
            String page = saveProvider(p[0], fields).body();
            assertTrue(page.contains("Settings saved."), p[0]);
            // The selected option and the "id-" client ID tie the rendered page to this row's save
            // rather than to an earlier one.
            assertTrue(page.contains("value=\"" + p[0] + "\" selected") && page.contains("value=\"id-" + p[0] + "\""), p[0]);
            // Columns 3 to 5 hold the authorize, token and userinfo endpoints. Each must appear as
            // an input value.
            for (int i = 3; i <= 5; i++) {
                assertTrue(page.contains("value=\"" + p[i] + "\""), p[0] + " " + p[i]);
            }
        }
        String shown = get(PROVIDER_PAGE, as("admin")).body();
        assertTrue(shown.contains("value=\"Github\" selected") && shown.contains("value=\"https://api.github.com/user\""));
        // Only the introspection endpoint is sent, and its text fails URL validation before
        // anything is saved.
        assertTrue(saveProvider("custom", Map.of("introspectionEndpoint", "not a url")).body()
                .contains("Error: The introspection endpoint is not a valid URL."));
    }

    @Test
    void tokenTypeIsChosenAndTheAuthTypePageShowsIt() throws Exception {
        String oauthType = "/plugins/servlet/restauth/oauthtype";
        // bob's JWT selection is refused with 403 and is not applied: the admin GET still shows
        // Client-Creds checked.
        assertEquals(200, post(oauthType, as("admin"), Map.of("currentSelection", "Client-Creds")).statusCode());
        assertEquals(403, post(oauthType, as("bob"), Map.of("currentSelection", "JWT")).statusCode());
        assertTrue(get(oauthType, as("admin")).body().contains("value=\"Client-Creds\" checked"));
        assertEquals(302, get(oauthType, as("bob")).statusCode());

        String authType = "/plugins/servlet/restauth/authtype";
        // The auth-type page shows the stored token type only to the admin. bob gets the page with
        // its API tokens part, and an anonymous caller is redirected.
        assertTrue(get(authType, as("admin")).body().contains("current type: Client-Creds"));
        HttpResponse<String> user = get(authType, as("bob"));
        assertEquals(200, user.statusCode());
        assertTrue(user.body().contains("API tokens") && !user.body().contains("current type"));
        assertEquals(302, get(authType, null).statusCode());
    }

    @Test
    void providerAccessTokenLogsInTheUserTheUserinfoNames() throws Exception {
        useMockProvider("sub");
        String alice = "Bearer " + token("alice");
        // Before licensed(true), even a valid provider token gets 401.
        assertEquals(401, get("/rest/api/group", alice).statusCode());

        licensed(true);
        HttpResponse<String> call = get("/rest/api/group", alice);
        assertEquals(200, call.statusCode());
        assertEquals("alice", sessionUser(call));
        // The token is also taken from the access_token query parameter when no Authorization
        // header is sent.
        assertEquals(200, get("/rest/api/group?access_token=" + token("bob"), null).statusCode());

        // Appending a character spoils the token's signature part, and the plug-in answers 400
        // with "Token Invalid".
        HttpResponse<String> rejected = get("/rest/api/group", "Bearer " + token("alice") + "x");
        assertEquals(400, rejected.statusCode());
        assertTrue(rejected.body().contains("Token Invalid"));
        // A well-formed token for subject carol is refused with 400, while tokens for alice and
        // bob pass.
        assertEquals(400, get("/rest/api/group", "Bearer " + token("carol")).statusCode());
    }

    @Test
    void userinfoWithoutTheUsernameAttributeIsRefused() throws Exception {
        licensed(true);
        // The username is read from preferred_username. The test expects the userinfo answer for
        // this token to lack that claim, so the call is refused with "No user found".
        useMockProvider("preferred_username");
        HttpResponse<String> call = get("/rest/api/group", "Bearer " + token("alice"));
        assertEquals(400, call.statusCode());
        assertTrue(call.body().contains("No user found"));
    }

    @Test
    void fetchTokenRedirectsToTheProviderAndTheRedirectBackShowsTheToken() throws Exception {
        useMockProvider("sub");
        // action=use builds the authorization request from the stored provider settings. The
        // redirect_uri points back to the plug-in's token servlet, URL-encoded.
        HttpResponse<String> use = get("/plugins/servlet/restauth/fetchtoken?action=use", as("admin"));
        assertEquals(302, use.statusCode());
        String authorize = use.headers().firstValue("Location").orElseThrow();
        assertTrue(authorize.startsWith(mock("/default/authorize") + "?client_id=confluence&scope=openid&redirect_uri="
                + URLEncoder.encode(url("/plugins/servlet/restauth/token"), "UTF-8")));
        assertAccessTokenShown(authorize);

        // action=configuration takes its endpoints, client and state from the query instead of the
        // stored settings, and passes the state on to the provider.
        HttpResponse<String> configuration = get("/plugins/servlet/restauth/fetchtoken?" + form(Map.of("action", "configuration",
                "authEndpoint", mock("/default/authorize"), "tokenEndpoint", mock("/default/token"),
                "clientID", "other", "clientSecret", "s", "scope", "openid", "state", "st1")), as("admin"));
        String location = configuration.headers().firstValue("Location").orElseThrow();
        assertTrue(location.contains("client_id=other") && location.contains("state=st1"));
        assertAccessTokenShown(location);
        assertEquals(403, get("/plugins/servlet/restauth/fetchtoken?action=configuration&authEndpoint=" + mock("/default/authorize"),
                as("bob")).statusCode());

        // A provider error that arrives without a code is shown back with 400.
        HttpResponse<String> denied = get("/plugins/servlet/restauth/token?error=access_denied", null);
        assertEquals(400, denied.statusCode());
        assertTrue(denied.body().contains("access_denied"));
    }

    /**
     * Follows the authorize URL at the mock without credentials. The mock must redirect straight
     * back with a code, and the token page must show a token that the mock's own userinfo accepts.
     */
    private static void assertAccessTokenShown(String authorize) throws Exception {
        HttpResponse<String> provider = get(authorize, null);
        assertEquals(302, provider.statusCode());
        String back = provider.headers().firstValue("Location").orElseThrow();
        assertTrue(back.startsWith(url("/plugins/servlet/restauth/token?code=")));
        HttpResponse<String> page = get(back, null);
        assertEquals(200, page.statusCode());
        // (?s) lets .* span lines, and the greedy prefix takes the last <pre> element. For
        // example, "<p>x</p><pre class=t>abc</pre>" yields "abc". If there is no <pre>, the whole
        // body is left in place and the userinfo call then fails.
        String token = page.body().replaceAll("(?s).*<pre[^>]*>([^<]+)</pre>.*", "$1");
        assertEquals(200, get(mock("/default/userinfo"), "Bearer " + token).statusCode());
    }

    @Test
    void introspectionCallShowsTheProvidersAnswer() throws Exception {
        // The endpoint is appended unencoded and the token comes last, so each call only appends a
        // token.
        String call = "/plugins/servlet/restauth/ajax?action=introspectionCall&endpoint=" + mock("/default/userinfo") + "&token=";
        HttpResponse<String> answer = get(call + token("alice"), as("admin"));
        assertEquals(200, answer.statusCode());
        // Whitespace is stripped first so the match does not depend on how the JSON answer is
        // formatted.
        assertTrue(answer.body().replaceAll("\\s", "").contains("\"sub\":\"alice\""));
        assertEquals(500, get(call + "bogus", as("admin")).statusCode());
    }

    @Test
    void testConfigurationSendsTheKeyToTheGroupResourceAndShowsTheAnswer() throws Exception {
        licensed(true);
        useMockProvider("sub");
        String page = "/plugins/servlet/restauth/testconfig";
        // The key goes to the group resource as a token of the given type. The page reports the
        // status and body of that call, here including the developers group.
        String ok = post(page, as("admin"), Map.of("apikey", token("alice"), "tokenType", "bearer")).body();
        assertTrue(ok.contains("Status: 200") && ok.contains("\"name\":\"developers\""));
        String refused = post(page, as("admin"), Map.of("apikey", "bogus", "tokenType", "bearer")).body();
        assertTrue(refused.contains("Status: 400") && refused.contains("Token Invalid"));
        // A provider JWT sent as a basic token is refused with 400 and a message about its type.
        String notBasic = post(page, as("admin"), Map.of("apikey", token("alice"), "tokenType", "basic")).body();
        assertTrue(notBasic.contains("Status: 400") && notBasic.contains("does not seem to be of the basic type"));
        assertEquals(403, post(page, as("bob"), Map.of("apikey", "x", "tokenType", "bearer")).statusCode());
    }
}
