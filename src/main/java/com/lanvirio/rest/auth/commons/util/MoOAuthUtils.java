package com.lanvirio.rest.auth.commons.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.exceptions.MoPluginException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the tokens of an OAuth 2.0 provider: access tokens at its userinfo endpoint, signed JWTs
 * against the saved public key, client-credentials tokens at its introspection endpoint.
 */
public class MoOAuthUtils {

    private static Logger LOGGER = LoggerFactory.getLogger(MoOAuthUtils.class);
    /**
     * This is static and set by the constructor, so the static methods use the settings of the
     * last instance built, and fail with NullPointerException before any instance exists.
     */
    private static MoRESTAuthSettings settings;

    public MoOAuthUtils(MoRESTAuthSettings settings) {
        MoOAuthUtils.settings = settings;
    }

    /**
     * The value of the configured username attribute in the provider's userinfo answer, null when
     * it is absent, or "invalidToken" when the provider refuses the token.
     */
    public static String oauthTokenVerification(String token, HttpServletRequest request, HttpServletResponse response) {
        String userInfoResponse;
        try {
            userInfoResponse = MoHttpUtils.sendUserInfoRequest(settings.getIntrospectionEndpoint(), token);
        } catch (MoPluginException e) {
            LOGGER.debug("The provider refused the access token");
            return "invalidToken";
        }
        // An answer that is not a JSON object throws JsonParseException to the caller; it is not
        // caught here.
        HashMap<String, String> userInfo = copyToStringValueMap(toMapObjects(parseObject(userInfoResponse), new HashMap<>()));
        LOGGER.debug("User Info Map: {}", userInfo);
        // Nested attributes are looked up as "parent.child". An array attribute comes back joined
        // with ",".
        return userInfo.get(settings.getUsernameAttribute());
    }

    /**
     * Checks an RS256 JWT against the saved public key: "invalidToken" when its form or signature
     * fails, "expiredToken" when its exp has passed, else the claim named by the JWT username
     * setting.
     */
    public String jwtTokenVerification(String token) {
        try {
            // The -1 keeps empty trailing parts, so "h.p." has three parts with an empty
            // signature, which then fails verification.
            String[] parts = StringUtils.defaultString(token).split("\\.", -1);
            if (parts.length != 3) {
                return "invalidToken";
            }
            // The URL decoder accepts the unpadded base64url that JWTs use.
            Base64.Decoder decoder = Base64.getUrlDecoder();
            JsonObject header = parseObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
            // Only RS256 is accepted; any other alg is rejected before the key is used.
            if (!header.has("alg") || !StringUtils.equals(header.get("alg").getAsString(), "RS256")) {
                LOGGER.debug("JWT is not signed with RS256");
                return "invalidToken";
            }
            // The MIME decoder ignores characters outside base64, such as any line breaks left in
            // the key.
            byte[] keyBytes = Base64.getMimeDecoder().decode(deserializePublicKey(settings.getJwtPublicKey()));
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            // The signed input is the header and payload text exactly as received, joined by ".";
            // re-encoding them would break the check.
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(decoder.decode(parts[2]))) {
                LOGGER.debug("JWT signature does not match the saved public key");
                return "invalidToken";
            }
            // The claims are read only after the signature has been checked.
            JsonObject claims = parseObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
            // exp is in seconds: 1700000000 becomes 1700000000000 ms. A token with no exp never
            // expires here, and exp equal to now counts as expired.
            if (claims.has("exp") && claims.get("exp").getAsLong() * 1000 <= System.currentTimeMillis()) {
                return "expiredToken";
            }
            HashMap<String, String> claimsMap = copyToStringValueMap(toMapObjects(claims, new HashMap<>()));
            String username = claimsMap.get(settings.getJwtUsername());
            return StringUtils.isBlank(username) ? "invalidToken" : username;
        } catch (Exception e) {
            LOGGER.debug("JWT could not be verified: " + e);
            return "invalidToken";
        }
    }

    /**
     * Asks the saved client-credentials introspection endpoint (RFC 7662) about the token and
     * gives the client id of an active token, else null. A provider that leaves client_id out
     * names the client in azp or, for client-credentials tokens, in sub.
     */
    public String clientCredTokenVerification(String token, HttpServletRequest request, HttpServletResponse response) {
        String endpoint = settings.getClientCredIntrospectionEndpoint();
        // With no endpoint set, there is no network call and the result is null.
        if (StringUtils.isBlank(endpoint)) {
            return null;
        }
        try {
            String credentials = settings.getClientCredClientId() + ":" + settings.getClientCredClientSecret();
            // Basic credentials are base64 of "clientId:clientSecret" in UTF-8.
            Map<String, String> headers = Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)),
                    "Accept", "application/json");
            // A null token makes Map.of throw NullPointerException, which is not caught below.
            JsonObject introspection = parseObject(MoHttpUtils.sendPostRequest(endpoint, Map.of("token", token), headers));
            // A missing "active" counts as inactive.
            if (!introspection.has("active") || !introspection.get("active").getAsBoolean()) {
                LOGGER.debug("Client credentials token is not active");
                return null;
            }
            // The first usable claim wins, in the order client_id, azp, sub.
            for (String claim : new String[]{"client_id", "azp", "sub"}) {
                JsonElement value = introspection.get(claim);
                if (value != null && value.isJsonPrimitive() && StringUtils.isNotBlank(value.getAsString())
                        && !StringUtils.equals(value.getAsString(), "null")) {
                    return value.getAsString();
                }
            }
        } catch (MoPluginException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            LOGGER.error("Client credentials token could not be introspected: " + e);
        }
        return null;
    }

    /**
     * The base64 body of a PEM public key, without its header, footer and line breaks.
     */
    public static String deserializePublicKey(String publicKey) {
        // "-----BEGIN PUBLIC KEY-----\nMIIB...\n-----END PUBLIC KEY-----" becomes "MIIB...". A
        // null key becomes "".
        return StringUtils.defaultString(publicKey)
                .replaceAll("-----(BEGIN|END)[^-]*-----", "")
                .replaceAll("\\s", "");
    }

    /**
     * Puts the JSON object's members into the map: values as text, arrays as lists of text,
     * nested objects under "parent.child" names. Null members are left out.
     */
    public static HashMap<String, Object> toMapObjects(JsonObject json, HashMap<String, Object> map) {
        return toMapObjects("", json, map);
    }

    private static HashMap<String, Object> toMapObjects(String prefix, JsonObject json, HashMap<String, Object> map) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String name = prefix + entry.getKey();
            JsonElement value = entry.getValue();
            // {"a":{"b":1}} is stored as "a.b" = "1". A literal "a.b" key and a nested one
            // collide, and the later one in the object wins.
            if (value.isJsonObject()) {
                toMapObjects(name + ".", value.getAsJsonObject(), map);
            } else if (value.isJsonArray()) {
                List<String> values = new ArrayList<>();
                for (JsonElement element : value.getAsJsonArray()) {
                    // Array items that are objects or arrays are kept as their JSON text.
                    values.add(element.isJsonPrimitive() ? element.getAsString() : element.toString());
                }
                map.put(name, values);
            } else if (value.isJsonPrimitive()) {
                // Numbers and booleans are stored as their text, for example true becomes "true".
                map.put(name, value.getAsString());
            }
        }
        return map;
    }

    /**
     * The same map with string values; lists are joined with ",".
     */
    public static HashMap<String, String> copyToStringValueMap(HashMap<String, Object> map) {
        HashMap<String, String> stringMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // ["x","y"] becomes "x,y". Other values go through String.valueOf.
            stringMap.put(entry.getKey(), value instanceof List ? StringUtils.join((List<?>) value, ",") : String.valueOf(value));
        }
        return stringMap;
    }

    private static JsonObject parseObject(String json) {
        // Malformed text throws JsonSyntaxException, a subtype of JsonParseException.
        JsonElement element = JsonParser.parseString(json);
        if (!element.isJsonObject()) {
            throw new JsonParseException("Expected a JSON object from the provider");
        }
        return element.getAsJsonObject();
    }
}
