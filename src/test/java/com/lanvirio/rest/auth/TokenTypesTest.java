/*
 * Checks three ways a caller other than the provider's userinfo flow gets into the group resource.
 * The first is client-credentials tokens issued by MOCK and checked through its introspection
 * endpoint. The second is RS256 JWTs signed here with a fresh RSA key whose public half is saved
 * on the JWT page. The third is API tokens created through the generatetoken servlet with an API
 * token or a provider token. The first two tests save their settings, select the token type, and
 * only then call licensed(true).
 */
package com.lanvirio.rest.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;


import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Client-credentials tokens, signed JWTs, and API tokens created over REST. */
class TokenTypesTest extends ProviderTestSupport {

    private static final String GROUPS = "/rest/api/group";

    /**
     * Selecting the token type must succeed, which makes an admin setup failure show up here.
     */
    private static void tokenType(String type) throws Exception {
        assertEquals(200, post("/plugins/servlet/restauth/oauthtype", as("admin"), Map.of("currentSelection", type)).statusCode());
    }

    @Test
    void clientCredentialsSettingsAreValidatedAndTheClientsTokenLogsInTheServiceAccount() throws Exception {
        String page = "/plugins/restauth/clientcredentials.action";
        // Tokens that pass introspection log in the service account named by username, here bob.
        Map<String, String> settings = Map.of("clientCredFormSubmitted", "true", "oauthProvider", "mock",
                "introspectionUrl", mock("/default/introspect"), "redirectUri", url("/"), "clientId", "svc-client",
                "clientSecret", "svc-secret", "username", "bob", "scope", "api");
        // Three fields are wrong at once. All three errors must appear together and nothing may be
        // saved.
        Map<String, String> wrong = new HashMap<>(settings);
        wrong.putAll(Map.of("introspectionUrl", "nope", "redirectUri", "nope", "username", "nobody"));
        String refused = post(page, as("admin"), wrong).body();
        assertTrue(refused.contains("Error: The introspection endpoint is not a valid URL.")
                && refused.contains("Error: The redirect URI is not a valid URL.")
                && refused.contains("Error: No user with this username exists.") && !refused.contains("Settings saved."));
        String saved = post(page, as("admin"), settings).body();
        assertTrue(saved.contains("Settings saved.") && saved.contains("value=\"svc-client\"") && saved.contains("value=\"bob\"")
                && saved.contains("value=\"" + mock("/default/introspect") + "\""));
        // A fresh GET shows the stored secret as the field's value.
        assertTrue(get(page, as("admin")).body().contains("value=\"svc-secret\""));

        tokenType("Client-Creds");
        licensed(true);
        HttpResponse<String> call = get(GROUPS, "Bearer " + clientToken("svc-client"));
        assertEquals(200, call.statusCode());
        assertEquals("bob", sessionUser(call));

        // A token issued to a different client is refused with 401, as is a string that is no
        // token at all.
        HttpResponse<String> other = get(GROUPS, "Bearer " + clientToken("other-client"));
        assertEquals(401, other.statusCode());
        assertEquals(401, get(GROUPS, "Bearer not-a-token").statusCode());
    }

    /**
     * Runs the client-credentials grant against the mock's token endpoint and returns the
     * access_token field of its JSON answer.
     */
    private static String clientToken(String client) throws Exception {
        HttpResponse<String> answer = post(mock("/default/token"), null,
                Map.of("grant_type", "client_credentials", "client_id", client, "client_secret", "svc-secret", "scope", "api"));
        return new JSONObject(answer.body()).getString("access_token");
    }

    @Test
    void signedJwtLogsItsUserInAndExpiredBadOrMalformedOnesAreRefused() throws Exception {
        // A new 2048-bit pair is made each run. The public half is stored and the private half
        // signs the test tokens.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String jwtPage = "/plugins/servlet/restauth/jwt";
        // "sub" names the claim the user is read from, and a public key that cannot be parsed gets
        // 400.
        Map<String, String> form = new HashMap<>(Map.of("providerName", "own", "username", "sub", "publicKey", "not a key"));
        assertEquals(400, post(jwtPage, as("admin"), form).statusCode());
        // getEncoded gives the X.509 SubjectPublicKeyInfo bytes, and the MIME encoder wraps them
        // into PEM-style lines.
        form.put("publicKey", "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----");
        assertEquals(200, post(jwtPage, as("admin"), form).statusCode());
        assertTrue(get(jwtPage, as("admin")).body().contains("BEGIN PUBLIC KEY"));
        tokenType("JWT");
        licensed(true);

        // exp is in seconds since the epoch. now + 300 is valid for five minutes and now - 60
        // expired a minute ago.
        long now = System.currentTimeMillis() / 1000;
        HttpResponse<String> call = get(GROUPS, "Bearer " + jwt(keys.getPrivate(), "alice", now + 300));
        assertEquals(200, call.statusCode());
        assertEquals("alice", sessionUser(call));

        HttpResponse<String> expired = get(GROUPS, "Bearer " + jwt(keys.getPrivate(), "alice", now - 60));
        // An expired token gets 401 with "Token Expired", unlike the 400 "Token Invalid" below.
        assertEquals(401, expired.statusCode());
        assertTrue(expired.body().contains("Token Expired"));

        PrivateKey otherKey = generator.generateKeyPair().getPrivate();
        // Refused tokens: one signed by an unrelated key, one with only two parts, and one with
        // three parts that are not encoded JSON.
        for (String refused : new String[]{jwt(otherKey, "alice", now + 300), "abc.def", "x.y.z"}) {
            HttpResponse<String> answer = get(GROUPS, "Bearer " + refused);
            assertEquals(400, answer.statusCode(), refused);
            assertTrue(answer.body().contains("Token Invalid"), refused);
        }
    }

    /**
     * Builds a compact JWS by hand: unpadded base64url header and claims, with an SHA256withRSA
     * signature over "header.claims". The subject is inserted without JSON escaping, so it must
     * contain no quote or backslash.
     */
    private static String jwt(PrivateKey key, String subject, long expiry) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = encoder.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"k1\"}".getBytes(StandardCharsets.UTF_8));
        String claims = encoder.encodeToString(("{\"sub\":\"" + subject + "\",\"exp\":" + expiry + "}").getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update((header + "." + claims).getBytes(StandardCharsets.US_ASCII));
        return header + "." + claims + "." + encoder.encodeToString(signature.sign());
    }

    private static HttpResponse<String> generate(String authorization, String body) throws Exception {
        // generatetoken reads its JSON body from a GET request.
        return send("GET", "/plugins/servlet/restauth/generatetoken", authorization, body, "Content-Type", "application/json");
    }

    private static String createToken(String user) throws Exception {
        // An empty expiryTime is sent, and the JSON answer's "key" is used as the basic password
        // afterwards.
        HttpResponse<String> created = post("/plugins/servlet/restauth/managetokens", as(user),
                Map.of("name", "first", "keyType", "basic", "expiryTime", "", "userName", user));
        assertEquals(200, created.statusCode());
        return new JSONObject(created.body()).getString("key");
    }

    @Test
    void apiTokenIsCreatedOverRestWithAnApiTokenOrAProviderTokenWithinTheLimits() throws Exception {
        String never = "{\"name\":\"cli\",\"expiryTime\":\"never\"}";
        String adminKey = createToken("admin");
        HttpResponse<String> made = generate(basic("admin", adminKey), never);
        assertEquals(200, made.statusCode());
        String key = new JSONObject(made.body()).getJSONObject("Message").getString("Api Key ");
        // The returned key is base64 of "user:key", ready for a basic header, so it decodes to
        // "admin:mo-api-…".
        assertTrue(new String(Base64.getDecoder().decode(key), StandardCharsets.UTF_8).startsWith("admin:mo-api-"));
        assertEquals(200, generate(basic("admin", adminKey),
                "{\"name\":\"week\",\"expiryTime\":\"custom\",\"expiryInterval\":\"days\",\"expiryIntervalCount\":\"7\"}").statusCode());
        assertEquals(401, generate(basic("admin", "mo-api-wrong"), never).statusCode());

        String bobKey = createToken("bob");
        // With authentication settings on but users not allowed to create tokens, bob gets 403.
        // Allowing it lets his request through.
        post("/plugins/servlet/restauth/globalsettings", as("admin"), Map.of("enableAuthentication", "true"));
        HttpResponse<String> forbidden = generate(basic("bob", bobKey), never);
        assertEquals(403, forbidden.statusCode());
        assertTrue(forbidden.body().contains("does not have permission"));
        post("/plugins/servlet/restauth/globalsettings", as("admin"), Map.of("enableAuthentication", "true", "allowUsersToCreateTokens", "true"));
        assertEquals(200, generate(basic("bob", bobKey), never).statusCode());
        // bob already has two tokens, "first" and the one made just above, so a limit of 2 refuses
        // the next one.
        post("/plugins/servlet/restauth/tokensettings", as("admin"), Map.of("manage-api-keys-max-tokens-form-submitted", "true",
                "set-max-tokens", "true", "maximum-token-count", "2"));
        HttpResponse<String> limit = generate(basic("bob", bobKey), never);
        assertEquals(403, limit.statusCode());
        assertTrue(limit.body().contains("Maximum tokens limit reached"));

        // The mock's userinfo becomes the custom provider with username claim sub, so a provider
        // bearer token creates an API token for alice.
        post("/plugins/restauth/configureprovider.action", as("admin"), Map.of("providerSubmitted", "true", "oauthProvider", "custom",
                "introspectionEndpoint", mock("/default/userinfo"), "usernameAttribute", "sub"));
        tokenType("Authorization");
        HttpResponse<String> viaProvider = generate("Bearer " + MOCK.issueToken("default", "alice", "confluence").serialize(), never);
        assertEquals(200, viaProvider.statusCode());
        assertTrue(new String(Base64.getDecoder().decode(new JSONObject(viaProvider.body()).getJSONObject("Message")
                .getString("Api Key")), StandardCharsets.UTF_8).startsWith("alice:mo-api-"));
        assertEquals(401, generate("Bearer not-a-token", never).statusCode());
    }
}
