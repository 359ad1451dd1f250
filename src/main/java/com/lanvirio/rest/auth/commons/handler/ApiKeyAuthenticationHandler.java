/*
 * Authenticates a request from a "username:apiKey" token. It hashes the key with a salt and
 * matches it against the user's own keys or the universal keys. It then enforces expiry and, when
 * enabled in settings, a fixed-window rate limit. performApiKeyAuthentication drives the flow
 * inside a transaction: it resolves the user, checks that some key is configured, then takes the
 * universal path (validatedUniversalKeyConstraints) or walks the user's key details.
 * checkRateLimitStatus computes the next window state, which the caller persists through
 * restPluginHandler. Results are reported by setting status, failure reason and headers on the
 * passed APIAuditRecord.
 */
package com.lanvirio.rest.auth.commons.handler;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.dto.APIAuditRecord;
import com.lanvirio.rest.auth.commons.dto.ApiKey;
import com.lanvirio.rest.auth.commons.exceptions.MoPluginException;
import com.lanvirio.rest.auth.commons.util.MoHashUtils;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler class to perform api key authentication
 */
public class ApiKeyAuthenticationHandler {
    private static Logger LOGGER = LoggerFactory.getLogger(ApiKeyAuthenticationHandler.class);

    /**
     * settings supplies salts, universal keys and rate-limit configuration. restPluginHandler
     * supplies per-user key details and persists the last-access and window updates.
     */
    private MoRESTAuthSettings settings;
    private UserManager userManager;
    private MoRESTPluginHandler restPluginHandler;
    private TransactionTemplate transactionTemplate;

    public ApiKeyAuthenticationHandler(MoRESTAuthSettings settings, UserManager userManager, MoRESTPluginHandler restPluginHandler, TransactionTemplate transactionTemplate) {
        this.settings = settings;
        this.userManager = userManager;
        this.restPluginHandler = restPluginHandler;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Returns the same apiAudit it was given. The callback's own return value is discarded, so the
     * caller sees only the fields set inside the transaction. PASSING_FOR_PAT is the one
     * non-success status left without a failure reason.
     */
    public APIAuditRecord performApiKeyAuthentication(final String authorizationToken, APIAuditRecord apiAudit) throws MoPluginException {

        //Wrapping the code inside a transaction template for auto updation of queries on the db.
        transactionTemplate.execute(new TransactionCallback() {
            public Object doInTransaction() {
                LOGGER.debug("performing api key authentication");

                //Splitting the token with ":" and getting the individual username and api key
                String[] keyParts = authorizationToken.split(":");
                String username = keyParts[0];
                LOGGER.debug("username is: " + username);

                // An unknown username made only of digits gets PASSING_FOR_PAT instead of
                // USER_DOES_NOT_EXIST. In that case no failure reason is set.
                if (userManager.resolve(username) == null) {
                    LOGGER.error("No user found");
                    if (StringUtils.isNumeric(username)) {
                        apiAudit.setStatus(MoPluginException.PluginErrorCode.PASSING_FOR_PAT.name());
                        LOGGER.debug(MoPluginException.PluginErrorCode.PASSING_FOR_PAT.getMessage());
                        return apiAudit;
                    } else {
                        apiAudit.setStatus(MoPluginException.PluginErrorCode.USER_DOES_NOT_EXIST.name());
                        apiAudit.setFailureReason(MoPluginException.PluginErrorCode.USER_DOES_NOT_EXIST.getMessage());
                        return apiAudit;
                    }
                } else {
                    apiAudit.setUsername(username);
                }

                //Check if any of the user specific or global key is configured.
                boolean isApiKeyConfigured = restPluginHandler.getApiKeysAfterMigration(username).size() > 0
                        || settings.getApiKeys(MoPluginConstants.ApiConstants.UNIVERSAL_API_KEYS.getKey()).size() > 0;

                // This check runs before the key is read. So with no personal keys and an empty
                // universal map, the result is NO_API_KEY_CONFIGURED even when the token carries
                // no key.
                if (!isApiKeyConfigured) {
                    LOGGER.debug("NO API Key Configured");
                    apiAudit.setStatus(MoPluginException.PluginErrorCode.NO_API_KEY_CONFIGURED.name());
                    apiAudit.setFailureReason(MoPluginException.PluginErrorCode.NO_API_KEY_CONFIGURED.getMessage());
                    return apiAudit;
                }

                // split drops trailing empty strings, so "alice:" and "alice" both yield one part.
                // The key then becomes the empty string, and it is still hashed and compared.
                String apiKey = keyParts.length > 1 ? keyParts[1] : "";

                /* Validate api key with user specific keys and then validate the api key with global api keys configuration */
                if (validateApiKey(username, apiKey) || validateApiKeyForUniversal(MoPluginConstants.ApiConstants.UNIVERSAL_API_KEYS.getKey(), apiKey)) {

                    // A universal match takes precedence. Even if the key also matches one of the
                    // user's keys, the universal path alone decides expiry and rate limiting, and
                    // the loop below is skipped.
                    if (validateApiKeyForUniversal(MoPluginConstants.ApiConstants.UNIVERSAL_API_KEYS.getKey(), apiKey)) {
                        return validatedUniversalKeyConstraints(MoPluginConstants.ApiConstants.UNIVERSAL_API_KEYS.getKey(), apiKey, apiAudit);
                    }
                    // Recomputes the form validateApiKey matched. User key details are compared on
                    // the Base64 of the hash string's bytes (platform default charset), not on the
                    // raw hash.
                    byte[] salt = settings.getSalt(username);
                    String hashedKey = MoHashUtils.hash(apiKey, salt);
                    String encodedString = Base64.getEncoder().encodeToString(hashedKey.getBytes());

                    // Each value is one key's detail list. By position, element 0 is passed to
                    // updateApiKey, 1 is recorded as the key name, 3 is the expiry text, and 6 and
                    // 7 are the window start and request count. The hash is matched by contains,
                    // so it may sit at any position.
                    List<List<String>> apiKeys = new ArrayList(restPluginHandler.getApiKeysAfterMigration(username).values());

                    /* Loop on the api keys configured for the user  */
                    for (List<String> apiKeysDetails : apiKeys) {
                        //Match for the api key and get the key details
                        if (apiKeysDetails.contains(encodedString)) {
                            apiAudit.setApiKeyName(apiKeysDetails.get(1));
                            // Check for the expiry date and current date to verify if the key is still valid or not
                            String apiExpiryDate = apiKeysDetails.get(3);
                            // An empty expiry string means the key never expires.
                            if (!apiExpiryDate.equals("")) {
                                // compareTo returns 0 on equality, so a key whose expiry equals
                                // the current millisecond is already treated as expired.
                                Calendar cal = Calendar.getInstance();
                                DateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                                Date date = null;
                                try {
                                    date = formatter.parse(apiExpiryDate);
                                    /*checking whether the token has expired or not*/
                                    if (cal.getTime().compareTo(date) >= 0) {
                                        apiAudit.setStatus(MoPluginException.PluginErrorCode.Token_Expired.name());
                                        LOGGER.error("Received token has expired");
                                        apiAudit.setFailureReason(MoPluginException.PluginErrorCode.Token_Expired.getMessage());
                                        return apiAudit;
                                    }
                                } catch (ParseException e) {
                                    LOGGER.error("An exception has occurred" + e.getMessage());
                                    e.printStackTrace();
                                    // an expiry date that cannot be read counts as passed
                                    apiAudit.setStatus(MoPluginException.PluginErrorCode.Token_Expired.name());
                                    apiAudit.setFailureReason(MoPluginException.PluginErrorCode.Token_Expired.getMessage());
                                    return apiAudit;
                                }
                            }
                            // checkRateLimitStatus returns either a marker ("Error" or
                            // "Exception") with a detail, or the new window start and count. In
                            // the second case the default branch writes those values back for this
                            // key.
                            if (settings.getEnableRateLimiting()) {
                                List<String> rateLimitStatus = checkRateLimitStatus(apiKeysDetails.get(6), apiKeysDetails.get(7), apiAudit);
                                switch (rateLimitStatus.get(0)) {
                                    case "Error":
                                        // Over the limit, the key is still touched, but null is
                                        // passed for both window values. The request is then
                                        // refused with RATE_LIMIT_EXCEEDED.
                                        Boolean updateApiKey = restPluginHandler.updateApiKey(apiKeysDetails.get(0), null, null);
                                        LOGGER.debug("Update Last Accessed Time for Key : " + updateApiKey);
                                        apiAudit.setStatus(MoPluginException.PluginErrorCode.RATE_LIMIT_EXCEEDED.name());
                                        apiAudit.setFailureReason(MoPluginException.PluginErrorCode.RATE_LIMIT_EXCEEDED.getMessage());
                                        return apiAudit;
                                    // Parse or number failures inside checkRateLimitStatus arrive
                                    // here. The exception text is only logged; the record gets
                                    // UNKNOWN.
                                    case "Exception":
                                        LOGGER.debug("Unknown Exception Occurred " + rateLimitStatus.get(1));
                                        apiAudit.setStatus(MoPluginException.PluginErrorCode.UNKNOWN.name());
                                        apiAudit.setFailureReason(MoPluginException.PluginErrorCode.UNKNOWN.getMessage());
                                        return apiAudit;
                                    default:
                                        // Persists the returned window, for example the unchanged
                                        // start with count 4 after the fourth request in an open
                                        // window.
                                        updateApiKey = restPluginHandler.updateApiKey(apiKeysDetails.get(0), rateLimitStatus.get(0), rateLimitStatus.get(1));
                                        LOGGER.debug("Update Last Accessed Time for Key : " + updateApiKey);
                                }
                            } else {
                                // Without rate limiting only the key is touched, with null for
                                // both window values.
                                Boolean updateApiKey = restPluginHandler.updateApiKey(apiKeysDetails.get(0), null, null);
                                LOGGER.debug("Update Last Accessed Time for Key : " + updateApiKey);
                            }
                            // Stops at the first detail list containing the hash, so a later key
                            // with the same hash is neither checked nor touched.
                            break;
                        }
                    }
                } else {
                    LOGGER.error("Invalid API Key provided");
                    apiAudit.setStatus(MoPluginException.PluginErrorCode.INVALID_API_KEY.name());
                    apiAudit.setFailureReason(MoPluginException.PluginErrorCode.INVALID_API_KEY.getMessage());
                    return apiAudit;
                }
                // Reached once the matched user key has passed the expiry and rate checks.
                apiAudit.setStatus(MoPluginConstants.Status.SUCCESS.name());
                return apiAudit;
            }
        });
        return apiAudit;
    }

    /* Method to validate the api key for the user */
    private boolean validateApiKey(String username, String apiKey) {
        // Succeeds when the Base64 form of the salted hash appears anywhere in any of the user's
        // detail lists. The salt is looked up per username.
        LOGGER.debug("Validating API Key of user: " + username);

        byte[] salt = settings.getSalt(username);
        String hashedKey = MoHashUtils.hash(apiKey, salt);

        List<List<String>> apiKeys = new ArrayList(restPluginHandler.getApiKeysAfterMigration(username).values());

        String encodedString = Base64.getEncoder().encodeToString(hashedKey.getBytes());

        for (List<String> apiKeyDetails : apiKeys) {
            if (apiKeyDetails.contains(encodedString)) {
                LOGGER.debug("Valid api key");
                return apiKeyDetails.contains(encodedString);
            }
        }

        return false;
    }


    /* Method to validate the api key for universal user */
    private boolean validateApiKeyForUniversal(String username, String apiKey) {

        // The universal constant is used as the username for both the salt and the key map.
        // Success means the raw salted hash equals a map value; no Base64 step is applied, unlike
        // validateApiKey.
        LOGGER.debug("inside validate universal api key ");

        byte[] salt = settings.getSalt(username);
        String hashedKey = MoHashUtils.hash(apiKey, salt);

        List<String> apiKeys = new ArrayList<String>(settings.getApiKeys(username).values());

        LOGGER.debug("Iterating through the api keys configured for the user:-" + username);
        Map<String, String> apiKeysForUser = settings.getApiKeys(username);
        Iterator<String> apiKeysIterator = apiKeysForUser.keySet().iterator();
        while (apiKeysIterator.hasNext()) {
            String s = apiKeysIterator.next();
        }
        return apiKeys.contains(hashedKey);
    }

    /**
     * Looks up the full ApiKey through the map key of each entry whose value equals the hash, then
     * applies expiry and rate limiting to it. The first entry that fails returns at once.
     * Otherwise the status ends as SUCCESS, including when no entry matches.
     */
    private APIAuditRecord validatedUniversalKeyConstraints(String username, String apiKey, APIAuditRecord apiAudit) {

        LOGGER.debug("inside validate universal api key ");

        byte[] salt = settings.getSalt(username);
        String hashedKey = MoHashUtils.hash(apiKey, salt);

        List<String> apiKeys = new ArrayList<String>(settings.getApiKeys(username).values());


        if (apiKeys.contains(hashedKey)) {
            // Every entry whose value equals the hash is processed, so duplicate universal keys
            // are each checked and each touched.
            Map<String, String> apiKeysData = new HashMap<String, String>(settings.getApiKeys(username));
            for (Map.Entry<String, String> entry : apiKeysData.entrySet()) {
                if (entry.getValue().equals(hashedKey)) {
                    ApiKey key = settings.getApiKey(entry.getKey());
                    Calendar cal = Calendar.getInstance();
                    // A null expiry means no expiry. Otherwise the same at-or-after-now rule as
                    // for user keys applies.
                    if (key.getExpiryDate() != null) {
                        if (cal.getTime().compareTo(key.getExpiryDate()) >= 0) {
                            LOGGER.error("Received token has been expired");
                            apiAudit.setStatus(MoPluginException.PluginErrorCode.Token_Expired.name());
                            apiAudit.setFailureReason(MoPluginException.PluginErrorCode.Token_Expired.getMessage());
                            return apiAudit;
                        }
                    }
                    if (settings.getEnableRateLimiting()) {
                        // Window state here comes from the ApiKey object rather than a detail
                        // list, and updateUniKey persists it by key id.
                        List<String> rateLimitStatus = checkRateLimitStatus(key.getWindowStart(), key.getWindowSize(), apiAudit);
                        switch (rateLimitStatus.get(0)) {
                            case "Error":
                                // The key is touched with null window values before the request is
                                // refused.
                                boolean updateUniKey = restPluginHandler.updateUniKey(key.getId(), null, null);
                                LOGGER.debug("Update Last Accessed Time for Universal Key : " + updateUniKey);
                                apiAudit.setStatus(MoPluginException.PluginErrorCode.RATE_LIMIT_EXCEEDED.name());
                                apiAudit.setFailureReason(MoPluginException.PluginErrorCode.RATE_LIMIT_EXCEEDED.getMessage());
                                return apiAudit;
                            case "Exception":
                                LOGGER.debug("Unknown Exception Occurred " + rateLimitStatus.get(1));
                                apiAudit.setStatus(MoPluginException.PluginErrorCode.UNKNOWN.name());
                                apiAudit.setFailureReason(MoPluginException.PluginErrorCode.UNKNOWN.getMessage());
                                return apiAudit;
                            default:
                                updateUniKey = restPluginHandler.updateUniKey(key.getId(), rateLimitStatus.get(0), rateLimitStatus.get(1));
                                LOGGER.debug("Update Last Accessed Time for Universal Key : " + updateUniKey);
                        }
                    } else {
                        boolean updateUniKey = restPluginHandler.updateUniKey(key.getId(), null, null);
                        LOGGER.debug("Update Last Accessed Time for Universal Key : " + updateUniKey);
                    }
                }
            }
        }
        // Also reached after a successful window update or a plain touch.
        apiAudit.setStatus(MoPluginConstants.Status.SUCCESS.name());
        return apiAudit;
    }

    /* Method to Check the Rate Limits */
    public List<String> checkRateLimitStatus(String windowStart, String windowSize, APIAuditRecord apiAudit) {
        // Implements a fixed window of getRateLimitingIntervalInSeconds seconds that allows
        // getNumberOfRequest requests; both settings are read as numeric strings. Returns two
        // elements: the window start and count to persist, or "Error" and "429" when the window is
        // full, or "Exception" and the exception text.
        LOGGER.debug("Checking Rate Limiting");
        // With no stored window, this request opens one now with count 1. For example, limit 10
        // and interval 60 give Remaining 9 and Reset 59. This branch runs before the try, so a
        // non-numeric setting throws from here. If only windowStart is null, parsing "null" below
        // fails and yields "Exception".
        if (windowStart == null && windowSize == null) {
            addRateLimitingHeaders(apiAudit, String.valueOf(Integer.valueOf(settings.getNumberOfRequest()) - 1), String.valueOf(Integer.valueOf(settings.getRateLimitingIntervalInSeconds()) - 1));

            return new ArrayList<String>() {{
                // Date.toString output, which the pattern below parses back with English day and
                // month names.
                add(String.valueOf(new Date()));
                add("1");
            }};
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
            Date start = format.parse(String.valueOf(windowStart));
            Date current = new Date();

            // Elapsed time is truncated to whole seconds, so 20.9 s counts as 20.
            long diff = current.getTime() - start.getTime();
            long diffSeconds = diff / 1000;
            long maxdiff = Integer.valueOf(settings.getRateLimitingIntervalInSeconds());

            // Example with limit 10 and interval 60: a start 20 s ago with count 3 gives count 4,
            // Remaining 6 and Reset 40.
            if (diffSeconds < maxdiff) {
                if (Integer.valueOf(windowSize) < Integer.valueOf(settings.getNumberOfRequest())) {
                    Integer updatedWindowSize = Integer.valueOf(windowSize) + 1;
                    addRateLimitingHeaders(apiAudit, String.valueOf(Integer.valueOf(settings.getNumberOfRequest()) - updatedWindowSize), String.valueOf(maxdiff - diffSeconds));
                    return new ArrayList<String>() {{
                        // The start is returned unchanged, so the window stays fixed and does not
                        // slide with each request.
                        add(windowStart);
                        add(String.valueOf(updatedWindowSize));
                    }};
                } else {
                    //Error
                    LOGGER.debug("Error - 429 - Too Many Requests");
                    // Example: count 10 of limit 10 at 20 s elapsed gives Remaining 0 and Reset
                    // 40, and no count is returned to persist.
                    addRateLimitingHeaders(apiAudit, "0", String.valueOf(maxdiff - diffSeconds));
                    return new ArrayList<String>() {{
                        add("Error");
                        add("429");
                    }};
                }
            } else {
                // At 60 s or more elapsed with interval 60, the window restarts now with count 1,
                // Remaining 9 and Reset 59.
                addRateLimitingHeaders(apiAudit, String.valueOf(Integer.valueOf(settings.getNumberOfRequest()) - 1), String.valueOf(maxdiff - 1));
                return new ArrayList<String>() {{
                    add(String.valueOf(new Date()));
                    add("1");
                }};
            }
        } catch (Exception e) {
            // A malformed start date, a non-numeric count or a non-numeric setting inside the try
            // becomes an "Exception" result instead of propagating.
            return new ArrayList<String>() {{
                add("Exception");
                add(String.valueOf(e));
            }};
        }
    }

    //Add headers for rate limiting in API Audit
    public void addRateLimitingHeaders(APIAuditRecord apiAudit, String rateLimitRemaining, String rateLimitReset) {
        // Builds a new map on each call, replacing any headers already on the record. The limit
        // always comes from settings; remaining and reset come from the caller.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-RateLimit-Limit", settings.getNumberOfRequest());
        headers.put("X-RateLimit-Remaining", rateLimitRemaining);
        headers.put("X-RateLimit-Reset", rateLimitReset);
        apiAudit.setRateLimitingHeaders(headers);
    }
}
