/*
 * Stores admin choices in the shared MoRESTAuthSettings store, derives OAuth authorization, token
 * and introspection URLs from a provider's domain, tenant or realm, and manages API keys. Per-user
 * keys are hashed with a salt, Base64-encoded and persisted through MoUserDataService and
 * MoApiKeysService. Universal keys are kept in the settings store as ApiKey objects, plus an
 * id-to-hash index under the universal username. It also prunes audit logs, writes audit entries
 * inside a transaction, searches users through Crowd, and matches a request's remote address
 * against stored addresses, wildcard prefixes and CIDR ranges. The static websudo and user-search
 * methods read static fields that only the constructor assigns, so an instance must exist before
 * they are called.
 */
package com.lanvirio.rest.auth.commons.handler;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.rest.auth.commons.MoApiKeysService;
import com.lanvirio.rest.auth.commons.MoAuditService;
import com.lanvirio.rest.auth.commons.MoAuditTrackerService;
import com.lanvirio.rest.auth.commons.MoUserDataService;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.dao.OAuthProviderTokenEndpoints;
import com.lanvirio.rest.auth.commons.dao.OauthProviderAuthorizationEndpoints;
import com.lanvirio.rest.auth.commons.dto.ApiKey;
import com.lanvirio.rest.auth.commons.dto.AuditLog;
import com.lanvirio.rest.auth.commons.entity.MoApiKeysEntity;
import com.lanvirio.rest.auth.commons.entity.MoUserdataEntity;
import com.lanvirio.rest.auth.commons.util.MoHashUtils;
import com.lanvirio.rest.auth.commons.util.MoOAuthUtils;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants.ApiConstants;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants.EndPointConstants;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;
import com.lanvirio.rest.auth.commons.util.PlatformUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class MoRESTPluginHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(MoRESTPluginHandler.class);
    private MoRESTAuthSettings settings;
    /**
     * Static so the static methods can reach it; every construction overwrites it for all
     * instances.
     */
    private static WebSudoManager webSudoManager;
    private static CrowdService crowdService;
    /**
     * Scratch field reused by createApiKeyInstance and getApiKeysAfterMigration, so calls on one
     * instance share it and it keeps the last looked-up user.
     */
    private MoUserdataEntity moUserdataEntity;
    private MoApiKeysEntity apiKeyEntity;
    private MoUserDataService moUserDataService;
    private MoApiKeysService apiKeysService;
    /**
     * Holds the array most recently read by getApiKeysAfterMigration.
     */
    private MoApiKeysEntity[] apiKeysEntities;
    private Map<String, List<String>> apiKeys = new HashMap<>();
    private MoAuditService moAuditService;
    private TransactionTemplate transactionTemplate;
    private MoAuditTrackerService moAuditTrackerService;

    /**
     * Plain injection; the two static collaborators are assigned through the class name.
     */
    public MoRESTPluginHandler(MoRESTAuthSettings settings, WebSudoManager webSudoManager, CrowdService crowdService, MoUserDataService userDataService, MoApiKeysService moApiKeysService, MoAuditService moAuditService, TransactionTemplate transactionTemplate, MoAuditTrackerService moAuditTrackerService) {
        this.settings = settings;
        MoRESTPluginHandler.webSudoManager = webSudoManager;
        MoRESTPluginHandler.crowdService = crowdService;
        this.moUserDataService = userDataService;
        this.apiKeysService = moApiKeysService;
        this.moAuditService = moAuditService;
        this.transactionTemplate = transactionTemplate;
        this.moAuditTrackerService = moAuditTrackerService;
    }

    /**
     * Stores only the client values; the endpoint URLs for the chosen provider are written by the
     * provider-specific save methods below.
     */
    public void saveOauthProviderConfig(String oauthProvider, String clientID, String clientSecret, String scope, String state, String usernameAttribute) {
        settings.setOAuthProvider(oauthProvider);
        settings.setUsernameAttribute(usernameAttribute);
        settings.setClientId(clientID);
        settings.setClientSecret(clientSecret);
        settings.setScope(scope);
        settings.setState(state);
    }

    public void saveGlobalSettings(Boolean enableAuthentication, Boolean disableBasicAuthentication, Boolean allowUsersToCreateTokens, Boolean allowPATTokens) {

        settings.setEnableAuthentication(enableAuthentication);
        settings.setDisableBasicAuthentication(disableBasicAuthentication);
        settings.setAllowUsersToCreateTokens(allowUsersToCreateTokens);
        settings.setAllowPATTokens(allowPATTokens);
    }

    public void saveTroubleShootSettings(Boolean enableDebugLogs) {
        settings.setEnableDebugLogs(enableDebugLogs);
    }

    /**
     * Full overload that also stores the read-only and token-generation group lists; the
     * three-argument overload below leaves those settings as they were.
     */
    public void saveUserRestrictionSettings(Boolean restrictGroupEnabled, Boolean readOnlyGroupsEnabled, String group, List<String> groups, List<String> readOnlyGroupsList, Boolean restrictTokenGenerationGroupEnabled, List<String> restrictTokenGenerationGroupsList) {
        settings.setRestrictGroupEnabled(restrictGroupEnabled);
        settings.setGroup(group);
        settings.setGroups(groups);
        settings.setReadOnlyGroups(readOnlyGroupsList);
        settings.setReadOnlyGroupsEnabled(readOnlyGroupsEnabled);
        settings.setRestrictTokenGenerationGroupEnabled(restrictTokenGenerationGroupEnabled);
        settings.setRestrictTokenGenerationGroups(restrictTokenGenerationGroupsList);
    }

    public void saveUserRestrictionSettings(Boolean restrictGroupEnabled, String group, List<String> groups) {
        settings.setRestrictGroupEnabled(restrictGroupEnabled);
        settings.setGroup(group);
        settings.setGroups(groups);
    }

    /**
     * Host and realm feed all three derived URLs. Every provider method writes the same
     * authorization, token and introspection settings, so saving one provider replaces whatever an
     * earlier provider stored there.
     */
    public void saveKeyCloakConfig(String keycloakHost, String keycloakRealm) {
        settings.setKeycloakHost(keycloakHost);
        settings.setKeycloakRealm(keycloakRealm);
        String authUrl = OauthProviderAuthorizationEndpoints.formKeycloakAuthorizationEndpoint(keycloakHost, keycloakRealm);
        String tokenUrl = OAuthProviderTokenEndpoints.formKeycloakTokenEndpoint(keycloakHost, keycloakRealm);
        settings.setAuthUrlForOAuthToken(authUrl);
        settings.setTokenUrlForOAuthToken(tokenUrl);
        String introspectionEndpoint = MoRESTUtils.constructKeyCloakEndpoint(keycloakHost, keycloakRealm);
        settings.setIntrospectionEndpoint(introspectionEndpoint);
    }

    /**
     * All three URLs are built from the one domain name, and all three settings are overwritten.
     */
    public void saveAwsCognitoConfig(String domainName) {
        settings.setAwsCognitoDomainName(domainName);
        String introspectionEndpoint = MoRESTUtils.constructAWSCognitoEndpoint(domainName);
        String authUrl = OauthProviderAuthorizationEndpoints.formAWSCognitoAuthorizationEndpoint(domainName);
        String tokenUrl = OAuthProviderTokenEndpoints.formAWSCognitoTokenEndpoint(domainName);
        settings.setAuthUrlForOAuthToken(authUrl);
        settings.setTokenUrlForOAuthToken(tokenUrl);
        settings.setIntrospectionEndpoint(introspectionEndpoint);
    }

    /**
     * Same pattern as above: the domain is stored and then drives the introspection, authorization
     * and token URLs.
     */
    public void saveOkta(String domainName) {
        settings.setOktaDomainName(domainName);
        String introspectionEndpoint = MoRESTUtils.constructOktaEndpoint(domainName);
        settings.setIntrospectionEndpoint(introspectionEndpoint);
        String authUrl = OauthProviderAuthorizationEndpoints.formOktaAuthorizationEndpoint(domainName);
        String tokenUrl = OAuthProviderTokenEndpoints.formOktaTokenEndpoint(domainName);
        settings.setAuthUrlForOAuthToken(authUrl);
        settings.setTokenUrlForOAuthToken(tokenUrl);
    }

    /**
     * Only the authorization and token URLs depend on the tenant id; the introspection URL is a
     * fixed constant.
     */
    public void saveAzureConfig(String azureAdTenantID) {
        String introspectionEndpoint = EndPointConstants.AZURE_USERINFO_ENDPOINT.getValue();
        settings.setAzureADTenantID(azureAdTenantID);
        String azureAdAuthUrl = OauthProviderAuthorizationEndpoints.formAzureADAuthorizationEndpoint(azureAdTenantID);
        String azureAdTokenUrl = OAuthProviderTokenEndpoints.formAzureADTokenEndpoint(azureAdTenantID);
        settings.setAuthUrlForOAuthToken(azureAdAuthUrl);
        settings.setTokenUrlForOAuthToken(azureAdTokenUrl);
        settings.setIntrospectionEndpoint(introspectionEndpoint);
    }

    public void saveRestrictAPIs(String apiUrl) {
        settings.setPublicApiUrls(apiUrl);
    }

    public void deleteApiUrl(String id) {
        settings.deleteApiUrl(id);
    }

    public void deleteByPassApiUrl(String id) {
        settings.deleteByPassUrl(id);
    }

    /**
     * Providers with no input take all three URLs from constants or argument-free builders, so
     * calling the method again always writes the same values.
     */
    public void saveGithubConfig() {
        String introspectionEndpoint = EndPointConstants.GITHUB_USERINFO_ENDPOINT.getValue();
        settings.setIntrospectionEndpoint(introspectionEndpoint);
        String authUrl = OauthProviderAuthorizationEndpoints.formGitHubAuthorizationEndpoint();
        String tokenUrl = OAuthProviderTokenEndpoints.formGitHubTokenEndpoint();
        settings.setAuthUrlForOAuthToken(authUrl);
        settings.setTokenUrlForOAuthToken(tokenUrl);
    }

    public void saveMeetupConfig() {
        String introspectionEndpoint = EndPointConstants.MEETUP_USERINFO_ENDPOINT.getValue();
        settings.setIntrospectionEndpoint(introspectionEndpoint);
        String authUrl = OauthProviderAuthorizationEndpoints.formMeetupAuthorizationEndpoint();
        String tokenUrl = OAuthProviderTokenEndpoints.formMeetupTokenEndpoint();
        settings.setAuthUrlForOAuthToken(authUrl);
        settings.setTokenUrlForOAuthToken(tokenUrl);
    }

    public void saveSlackConfig() {
        String introspectionEndpoint = EndPointConstants.SLACK_USERINFO_ENDPOINT.getValue();
        String authUrl = OauthProviderAuthorizationEndpoints.formSlackAuthorizationEndpoint();
        String tokenUrl = OAuthProviderTokenEndpoints.formSlackTokenEndpoint();
        settings.setAuthUrlForOAuthToken(authUrl);
        settings.setTokenUrlForOAuthToken(tokenUrl);
        settings.setIntrospectionEndpoint(introspectionEndpoint);
    }

    /**
     * The domain only shapes the introspection URL; the authorization and token URLs come from
     * argument-free builders.
     */
    public void saveSalesforceConfig(String salesforceDomain) {
        settings.setSalesforceDomain(salesforceDomain);
        String introspectionEndpoint = MoRESTUtils.constructSalesforceEndpoint(salesforceDomain);
        String authUrl = OauthProviderAuthorizationEndpoints.formSalesforceAuthorizationEndpoint();
        String tokenUrl = OAuthProviderTokenEndpoints.formSalesforceTokenEndpoint();
        settings.setAuthUrlForOAuthToken(authUrl);
        settings.setTokenUrlForOAuthToken(tokenUrl);
        settings.setIntrospectionEndpoint(introspectionEndpoint);
    }

    public void saveFacebookConfig() {
        String introspectionEndpoint = EndPointConstants.FACEBOOK_USER_INFO_ENDPOINT.getValue();
        settings.setIntrospectionEndpoint(introspectionEndpoint);
        String authUrl = OauthProviderAuthorizationEndpoints.formFacebookAuthorizationEndpoint();
        String tokenUrl = OAuthProviderTokenEndpoints.formFacebookTokenEndpoint();
        settings.setAuthUrlForOAuthToken(authUrl);
        settings.setTokenUrlForOAuthToken(tokenUrl);
    }

    public void saveDiscordConfig() {
        String introspectionEndpoint = EndPointConstants.DISCORD_USER_INFO_ENDPOINT.getValue();
        settings.setIntrospectionEndpoint(introspectionEndpoint);
        String authUrl = OauthProviderAuthorizationEndpoints.formDiscordAuthorizationEndpoint();
        String tokenUrl = OAuthProviderTokenEndpoints.formDiscordTokenEndpoint();
        settings.setAuthUrlForOAuthToken(authUrl);
        settings.setTokenUrlForOAuthToken(tokenUrl);
    }

    public void saveGoogleConfig() {
        String introspectionEndpoint = EndPointConstants.GOOGLE_USER_INFO_ENDPOINT.getValue();
        String authUrl = OauthProviderAuthorizationEndpoints.formGoogleAuthorizationEndpoint();
        String tokenUrl = OAuthProviderTokenEndpoints.formGoogleTokenEndpoint();
        settings.setAuthUrlForOAuthToken(authUrl);
        settings.setTokenUrlForOAuthToken(tokenUrl);
        settings.setIntrospectionEndpoint(introspectionEndpoint);
    }

    public void saveGitlabConfig() {
        String introspectionEndpoint = EndPointConstants.GITLAB_USER_INFO_ENDPOINT.getValue();
        String authUrl = OauthProviderAuthorizationEndpoints.formGitlabAuthorizationEndpoint();
        String tokenUrl = OAuthProviderTokenEndpoints.formGitlabTokenEndpoint();
        settings.setAuthUrlForOAuthToken(authUrl);
        settings.setTokenUrlForOAuthToken(tokenUrl);
        settings.setIntrospectionEndpoint(introspectionEndpoint);
    }

    /**
     * Stores the caller's URLs as given, with no checks or derivation, into the same three
     * settings the provider methods use.
     */
    public void saveCustomConfig(String introspectionEndpoint, String authEndpoint, String tokenEndpoint) {
        settings.setIntrospectionEndpoint(introspectionEndpoint);
        settings.setAuthUrlForOAuthToken(authEndpoint);
        settings.setTokenUrlForOAuthToken(tokenEndpoint);
    }

    /**
     * True only when a token type has been stored; null, empty or whitespace-only values give
     * false.
     */
    public Boolean isConfigured() {
        String oauthTokenType = settings.getOauthTokenType();
        return (StringUtils.isNotBlank(oauthTokenType));
    }

    public void saveJwtConfig(String publicKey) {
        settings.setPublicKey(publicKey);
    }

    public boolean isAuthenticationEnabled() {
        return settings.getEnableAuthentication();
    }

    /**
     * Client-credential values go into their own settings keys, so saving them leaves the main
     * OAuth provider settings untouched.
     */
    public void saveClientCredentialSettings(String oauthProvider, String introspectionUrl, String redirectUri, String clientId, String clientSecret, String username, String scope) {

        settings.setClientCredProviderName(oauthProvider);
        settings.setClientCredIntrospectionEndpoint(introspectionUrl);
        settings.setClientCredRedirectUri(redirectUri);
        settings.setClientCredClientId(clientId);
        settings.setClientCredClientSecret(clientSecret);
        settings.setServiceAccountUsername(username);
        settings.setClientCredScope(scope);

    }

    /**
     * JWT settings likewise use their own keys, separate from those written by saveJwtConfig.
     */
    public void saveJwtSettings(String providerName, String introspectionUrl, String clientId, String publicKey, String username) {
        settings.setJwtProviderName(providerName);
        settings.setJwtIntrospectionEndpoint(introspectionUrl);
        settings.setJwtClientId(clientId);
        settings.setJwtPublicKey(publicKey);
        settings.setJwtUsername(username);
    }

    /**
     * Parses the body as a JSON object, flattens it through MoOAuthUtils into a string-valued map,
     * and returns the entry named by the configured username attribute. A body that is not a JSON
     * object makes Gson throw; a missing attribute yields null.
     */
    public String getUsernameInResponse(String userInfoResponse) {
        JsonParser parser = new JsonParser();
        JsonObject userInfoData = parser.parse(userInfoResponse).getAsJsonObject();
        HashMap<String, Object> userDetailsMap = new HashMap<String, Object>();
        HashMap<String, String> userInfoMap = MoOAuthUtils.copyToStringValueMap(MoOAuthUtils.toMapObjects(userInfoData, userDetailsMap));
        LOGGER.debug("User Info Map: {}", userInfoMap);
        String usernameAttribute = settings.getUsernameAttribute();
        return userInfoMap.get(usernameAttribute);
    }

    /**
     * Both limits are stored as strings and parsed here, so a non-numeric value throws before any
     * deletion. Order: excess database audit entries are removed first, then the settings-held
     * list is cut to the last two days, and only then is the scheduler status set.
     */
    public void deleteLogs() {
        int pastDaysConfigured = Integer.valueOf(settings.getPastDaysConfigured());
        int numberOfEntries = Integer.valueOf(settings.getNumberOfEntries());
        moAuditTrackerService.deleteExcessAuditLogs(pastDaysConfigured, numberOfEntries);
        deleteAuditLogsPastDays();
        settings.setSchedulerStatus(true);
        LOGGER.debug("Successfully deleted logs");
    }

    /**
     * willExecuteWebSudoRequest throws WebSudoSessionException when the request is not in a
     * websudo session; only then are the request and response handed to enforceWebSudoProtection.
     */
    public static void enforceWebsudoProtection(HttpServletRequest request, HttpServletResponse response) {

        try {
            webSudoManager.willExecuteWebSudoRequest(request);
        } catch (WebSudoSessionException w) {
            LOGGER.debug("Enforcing Websudo Protection");
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }


    /**
     * Builds a prefixed random key, hashes it with the username's salt and stores only the hash;
     * the plaintext, optionally bearer-wrapped, exists only in the returned object and the
     * optional email. The universal username selects the universal branch, any other username the
     * per-user branch.
     */
    public ApiKey saveApiKey(String name, String username, String keyType, String expiryTime, String expiry_interval, String expiry_interval_count, String platform, Boolean sendTokenViaEmail) {
        LOGGER.debug("inside saveApiKey");
        // 24 random characters; with the seven-character prefix the plaintext key is 31 characters
        // long.
        String key = generateRandomAlphaNumericKey(24);
        PlatformUtils platformUtils = UtilDecisionHandler.getPlatFormUtils(platform);
        String prefix;
        // The prefix marks which store a key lives in and also decides the branch taken below.
        prefix = (StringUtils.equals(username, ApiConstants.UNIVERSAL_API_KEYS.getKey()) ? "mo-uni-" : "mo-api-");
        LOGGER.debug("prefix is: " + prefix);
        StringBuilder keyBuilder = new StringBuilder(prefix);
        key = keyBuilder.append(key).toString();
        LOGGER.debug("Saving key");
        // For universal keys the username here is the universal constant, so all universal keys
        // share that name's salt.
        byte[] salt = settings.getSalt(username);
        String hashedKey = MoHashUtils.hash(key, salt);

        // The per-user store receives this Base64 form of the hash, while the universal branch
        // stores hashedKey itself.
        String encodedString = Base64.getEncoder().encodeToString(hashedKey.getBytes());
        if (prefix == "mo-api-") {
            LOGGER.debug("inside mo-api");
            ApiKey apiKey = createApiKeyInstance(name, encodedString, expiryTime, expiry_interval, expiry_interval_count, username);
            // Bearer wrapping Base64-encodes "username:key", e.g. "alice:mo-api-" plus the 24
            // random characters; other key types return the bare key.
            if (StringUtils.isNotBlank(keyType) && StringUtils.equals(keyType, "bearer")) {
                String credentials = username + ":" + key;
                key = org.apache.commons.codec.binary.Base64.encodeBase64String(credentials.getBytes());
            }
            // The emailed value is the same one returned, already bearer-wrapped when that type
            // was requested.
            if (sendTokenViaEmail)
                platformUtils.sendAPIKeyByEmail(key, username);
            // The returned object carries only the name and the plaintext or wrapped key; the id,
            // dates and hash stay in the database rows.
            apiKey = new ApiKey();
            apiKey.setName(name);
            apiKey.setKey(key);

            return apiKey;
        } else {
            LOGGER.debug("inside mo-uni");
            // The ApiKey is saved under its id, then the id-to-hash pair is added to the
            // username's index map that getApiKeys and deleteApiKey read.
            ApiKey apiKey = createApiKeyInstanceForUniversal(name, hashedKey, expiryTime, expiry_interval, expiry_interval_count);
            settings.setApiKey(apiKey);
            Map<String, String> apiKeys = settings.getApiKeys(username);
            apiKeys.put(apiKey.getId(), apiKey.getKey());
            settings.setApiKeys(apiKeys, username);
            if (StringUtils.isNotBlank(keyType) && StringUtils.equals(keyType, "bearer")) {
                String credentials = username + ":" + key;
                key = org.apache.commons.codec.binary.Base64.encodeBase64String(credentials.getBytes());
            }
            // The plaintext is placed on the returned object only after both settings writes.
            apiKey.setKey(key);
            return apiKey;
        }

    }

    /**
     * Finds the user's row or creates one, then adds a key row with a random UUID id. Creation and
     * expiry dates are stored as Date.toString text, with an empty string for keys that never
     * expire. The returned ApiKey has no fields set.
     */
    private ApiKey createApiKeyInstance(String name, String hashedKey, String expiryTime, String expiry_interval, String expiry_interval_count, String username) {
        ApiKey apiKey = new ApiKey();
        moUserdataEntity = moUserDataService.findByUsername(username);
        if (moUserdataEntity == null) {
            moUserdataEntity = moUserDataService.addUserDetails(username);
        }
        UUID id = UUID.randomUUID();
        Calendar now = Calendar.getInstance();
        Date expiryDate = calculateExpiryDate(now.getTime(), expiryTime, expiry_interval, expiry_interval_count);
        LOGGER.debug("the expiryDate is " + expiryDate);
        if (expiryDate != null)
            apiKeysService.addApiKeys(moUserdataEntity, now.getTime().toString(), hashedKey, name, id.toString(), expiryDate.toString());
        else
            apiKeysService.addApiKeys(moUserdataEntity, now.getTime().toString(), hashedKey, name, id.toString(), "");

        return apiKey;


    }

    /**
     * Same dates and UUID as the per-user variant, but everything is placed on the ApiKey object
     * instead of database rows; the expiry is left unset when there is none.
     */
    private ApiKey createApiKeyInstanceForUniversal(String name, String hashedKey, String expiryTime, String expiry_interval, String expiry_interval_count) {
        ApiKey apiKey = new ApiKey();
        UUID id = UUID.randomUUID();
        Calendar now = Calendar.getInstance();
        apiKey.setId(id.toString());
        apiKey.setName(name);
        apiKey.setCreationDate(now.getTime());
        apiKey.setKey(hashedKey);
        Date expiryDate = calculateExpiryDate(now.getTime(), expiryTime, expiry_interval, expiry_interval_count);
        if (expiryDate != null)
            apiKey.setExpiryDate(expiryDate);
        return apiKey;

    }

    /**
     * A blank expiryTime means no expiry and returns null whatever the interval values are.
     * Otherwise the interval string is a java.util.Calendar field number and the count is added to
     * it: interval "5" (DATE) with count "30" gives 30 days after currentDate, and "2" (MONTH)
     * with "3" gives three months. Non-numeric strings throw NumberFormatException.
     */
    public Date calculateExpiryDate(Date currentDate, String expiryTime, String expiry_interval, String expiry_interval_count) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        if (StringUtils.isBlank(expiryTime)) {
            return null;
        }
        cal.add(Integer.parseInt(expiry_interval), Integer.parseInt(expiry_interval_count));

        return cal.getTime();
    }


    /**
     * With start and end both 0 and letters and digits enabled, RandomStringUtils draws from ASCII
     * letters and digits, using a SecureRandom for the randomness.
     */
    public String generateRandomAlphaNumericKey(int length) {
        return RandomStringUtils.random(length, 0, 0, true, true, null, new SecureRandom());
    }

    /**
     * Walks the id index for the username and loads each stored ApiKey; ids whose object is
     * missing are skipped, so the list can be shorter than the index.
     */
    public List<ApiKey> getApiKeys(String username) {
        Map<String, String> keys = settings.getApiKeys(username);
        List<ApiKey> apiKeys = new ArrayList<>();
        ApiKey apiKey = null;
        for (String key : keys.keySet()) {
            apiKey = settings.getApiKey(key);
            if (apiKey != null) {
                apiKeys.add(apiKey);
            }
        }
        return apiKeys;
    }

    /**
     * Returns key id to a list of eight strings in a fixed order: id, name, creation date, expiry
     * date, key, last access time, window start, window size. Callers read entries by position, so
     * that order must not change. An unknown user gives an empty map.
     */
    public Map<String, List<String>> getApiKeysAfterMigration(String username) {
        Map<String, List<String>> apiKeys = new HashMap<>();
        moUserdataEntity = moUserDataService.findByUsername(username);
        if (moUserdataEntity == null) {
            LOGGER.debug("User wtih username" + username + "has not configured any api token");
            return apiKeys;
        }

        apiKeysEntities = moUserdataEntity.getApiKeys();
        for (MoApiKeysEntity apiKey : apiKeysEntities) {
            // A duplicate id would replace the earlier entry's list with a fresh one.
            apiKeys.put(apiKey.getApiKeyId(), new ArrayList<>());
            apiKeys.get(apiKey.getApiKeyId()).add(apiKey.getApiKeyId());
            apiKeys.get(apiKey.getApiKeyId()).add(apiKey.getName());
            apiKeys.get(apiKey.getApiKeyId()).add(apiKey.getCreationDate());
            apiKeys.get(apiKey.getApiKeyId()).add(apiKey.getExpiryDate());
            apiKeys.get(apiKey.getApiKeyId()).add(apiKey.getKey());
            apiKeys.get(apiKey.getApiKeyId()).add(apiKey.getLastAccessedTime());
            apiKeys.get(apiKey.getApiKeyId()).add(apiKey.getWindowStart());
            apiKeys.get(apiKey.getApiKeyId()).add(apiKey.getWindowSize());
        }

        return apiKeys;
    }

    public Set<String> getApiKeyIds(String username) {
        return settings.getApiKeys(username).keySet();
    }

    /**
     * Removes the stored object first, then drops the id from the index of the universal name or
     * of the given user. It returns true in every case, found or not.
     */
    public Boolean deleteApiKey(String id, String username, boolean isUniversal) {
        settings.deleteApiKey(id);
        username = (isUniversal) ? ApiConstants.UNIVERSAL_API_KEYS.getKey() : username;
        Map<String, String> apiKeys = settings.getApiKeys(username);
        apiKeys.remove(id);
        settings.setApiKeys(apiKeys, username);
        return true;
    }


    public Boolean updateApiKey(String id, String windowStart, String windowCount) {
        return apiKeysService.updateApiKey(id, windowStart, windowCount);
    }

    /**
     * Stamps the current time as last access and changes the rate-limit window only when both
     * values are non-null. Any exception, including a missing key id, is logged and gives false.
     */
    public Boolean updateUniKey(String id, String windowStart, String windowCount) {
        try {
            ApiKey key = settings.getApiKey(id);
            key.setLastAccessedTime(new Date());
            if (windowStart != null && windowCount != null) {
                key.setWindowStart(windowStart);
                key.setWindowSize(windowCount);
            }
            //update the apiKey
            settings.setApiKey(key);
            LOGGER.debug("Updated Last Accessed Timestamp for the Universal Key");
            return true;
        } catch (Exception e) {
            LOGGER.error("An Exception occurred while updating Last accessed Timestamp" + e.getMessage());
            return false;
        }

    }

    /**
     * Matches users whose display name contains the text, returning no more than 10 results.
     */
    public static Iterable<User> retrieveUsers(String name) {
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Restriction.on(UserTermKeys.DISPLAY_NAME).containing(name))
                .returningAtMost(10);
        LOGGER.debug("query =  {}", query);
        return crowdService.search(query);
    }

    public void saveBasicAuthConfig(Boolean enableBasicAuth, String OktaDomain) {
        settings.setEnableBasicAuth(enableBasicAuth);
    }

    public void saveMaxExpiry(boolean setMaxExpiryTime, String maximumExpiryCount, String maximumExpiryInterval) {
        settings.setMaxExpiryTime(setMaxExpiryTime);
        settings.setMaximumExpiryCount(maximumExpiryCount);
        settings.setMaximumExpiryInterval(maximumExpiryInterval);
    }

    public void saveMaxTokensPerUser(boolean setMaxToken, String maximumTokenCount) {
        settings.setMaxToken(setMaxToken);
        settings.setMaximumTokenCount(maximumTokenCount);
    }

    public void saveIPRestrictionSettings(Boolean restrictIPEnabled, List<String> restrictedIP) {
        settings.setRestrictIPEnabled(restrictIPEnabled);
        settings.setRestrictedIP(restrictedIP);
    }

    /**
     * The raw values are stored before parsing, so a non-numeric count throws after they have been
     * written. Interval "1" means minutes and "2" means hours; any other value falls back to
     * minutes. Example: count "5" with interval "2" stores 5 * 60 * 60 = "18000" seconds.
     */
    public void saveRateLimiting(boolean enableRateLimiting, String numberOfRequests, String intervalCount, String interval) {
        settings.setEnableRateLimiting(enableRateLimiting);
        settings.setNumberOfRequest(numberOfRequests);
        settings.setRateLimitingIntervalCount(intervalCount);
        settings.setRateLimitingInterval(interval);
        switch (interval) {
            case "1":
                settings.setRateLimitingIntervalInSeconds(String.valueOf(Integer.parseInt(intervalCount) * 60));
                break;

            case "2":
                settings.setRateLimitingIntervalInSeconds(String.valueOf(Integer.parseInt(intervalCount) * 60 * 60));
                break;

            default:
                settings.setRateLimitingIntervalInSeconds(String.valueOf(Integer.parseInt(intervalCount) * 60));
                break;
        }
    }

    /**
     * Maps the stored interval code to a label: "1" gives Years, "2" gives Months, and anything
     * else gives Days.
     */
    public String getMaximumExpiryInterval(String maximumExpiryInterval) {
        switch (maximumExpiryInterval) {
            case "1":
                return "Years";

            case "2":
                return "Months";

            default:
                return "Days";
        }
    }

    /**
     * Keeps only settings-held entries dated at or after a cutoff two days back: 2 * 86,400,000 =
     * 172,800,000 ms before now. Each entry is a JSON string parsed into AuditLog and kept in its
     * original text form.
     */
    public void deleteAuditLogsPastDays() {
        List<String> auditLogsList = settings.getAuditLogsList();
        List<String> updatedAuditLogList = new ArrayList<>();
        long logsPastDays = 2;
        long logsPastDaysInMilliSecs = logsPastDays * (24 * 60 * 60 * 1000);
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        long diffInTimeFromCurrentDate = currentTime - logsPastDaysInMilliSecs;
        Date pastDate = new Date(diffInTimeFromCurrentDate);
        Gson gson = new Gson();
        for(String auditLog : auditLogsList) {
            AuditLog auditLogEntry = gson.fromJson(auditLog, AuditLog.class);
            int dateComparison = auditLogEntry.getDate().compareTo(pastDate);
            if(dateComparison >= 0){
                LOGGER.debug("Audit Log Entry date is found ahead or at par with the past date,hence not deleting that");
                updatedAuditLogList.add(auditLog);
            }
        }
        settings.setAuditLogsList(updatedAuditLogList);
    }

    /**
     * Returns at once when audit logging is off. The timestamp is taken before the transaction
     * starts, and the parameters are final because the anonymous callback captures them.
     */
    public void saveAuditLogs(final String username, final String ipAddress, final String apiUrl, final String requestType, final String status) {
        if (!settings.getEnableAuditLogs())
            return;
        Calendar calendar = Calendar.getInstance();
        long timeInMilliSeconds = calendar.getTimeInMillis();
        final Date date = new Date(timeInMilliSeconds);
        LOGGER.debug("Saving audit logs");
        transactionTemplate.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                moAuditTrackerService.addAuditEntries(username, ipAddress, apiUrl, requestType, date, status);
                return null;
            }
        });

    }

    /**
     * True only when isInStoredIpAddress finds the request's address in the stored restriction
     * list.
     */
    public boolean verifyIp(HttpServletRequest request) {
        List<String> ipAddressList = getCurrentIpAddresses(request);
        LOGGER.debug("ipAddress found = " + ipAddressList.toString());
        if (isInStoredIpAddress(ipAddressList, settings.getRestrictedIP())) {
            return TRUE;
        }
        return FALSE;

    }

    /**
     * A comma-separated remote address is split without trimming, so "a, b" yields " b" with a
     * leading space. A null request gives an empty list.
     */
    public static List<String> getCurrentIpAddresses(HttpServletRequest request) {
        List<String> remoteAddressList = new ArrayList<>();
        String remoteAddress = "";
        if (request != null) {
            remoteAddress = request.getRemoteAddr();
            if (remoteAddress.contains(",")) {
                remoteAddressList = new ArrayList<>(Arrays.asList(remoteAddress.split(",")));
            } else {
                remoteAddressList = new ArrayList<>(Arrays.asList(new String[]{remoteAddress}));
            }
        }
        return remoteAddressList;
    }

    /**
     * IPv6 addresses are rejected at once. A name that cannot be resolved is only logged and still
     * compared as text. Stored entries are tried in order, and the first CIDR, exact or prefix
     * match stops the loop.
     */
    public Boolean isInStoredIpAddress(List<String> ipAddressList, List<String> storedIpAddresses) {
        // only the first address in the list is checked
        for (String ipAddress : ipAddressList) {
            Boolean isPresent = FALSE;
            LOGGER.debug("Current IP Address : " + ipAddress);
            LOGGER.debug("Stored IP Addresses : " + storedIpAddresses);
            InetAddress address;
            try {
                address = InetAddress.getByName(ipAddress);
                if (address instanceof Inet6Address) {
                    LOGGER.debug("IP Address Received is IPv6");
                    return FALSE;
                }
            } catch (UnknownHostException e) {
                LOGGER.debug("Address was a machine name, and couldn't be found");
            }
            int ipSize = 0;
            int ipLength = 0;
            for (String storedIpAddress : storedIpAddresses) {
                String[] segment = storedIpAddress.split("/");
                if (segment.length == 2) {
                    // A malformed CIDR string makes SubnetUtils throw IllegalArgumentException,
                    // which is not caught here.
                    SubnetUtils subnetUtils = new SubnetUtils(storedIpAddress);
                    if (subnetUtils.getInfo().isInRange(ipAddress) || StringUtils.equalsIgnoreCase(ipAddress, subnetUtils.getInfo().getBroadcastAddress()) || StringUtils.equalsIgnoreCase(ipAddress, subnetUtils.getInfo().getNetworkAddress())) {
                        LOGGER.debug("IP is matched with stored CIDR IP Range: " + storedIpAddress);
                        isPresent = TRUE;
                        break;
                    }
                    continue;
                }
                ipLength = storedIpAddress.split("\\*").length;
                if (ipLength > 0) {
                    // Removing every ".*" turns "192.168.*.*" into "192.168", which the prefix
                    // check below then handles.
                    storedIpAddress = storedIpAddress.replace(".*", "");
                    LOGGER.debug("ipAddress to compare with = " + storedIpAddress);
                }
                ipSize = storedIpAddress.split("\\.").length;
                if (ipSize == 4) {
                    if (StringUtils.equalsIgnoreCase(ipAddress, storedIpAddress)) {
                        LOGGER.debug("IP is matched with stored IP : " + storedIpAddress);
                        isPresent = TRUE;
                        break;
                    }
                } else if (StringUtils.startsWithIgnoreCase(ipAddress, storedIpAddress + ".")) {
                    LOGGER.debug("IP is matched with stored IP : " + storedIpAddress);
                    isPresent = TRUE;
                    break;
                }
            }
            return isPresent;
        }
        // Reached only when the list of current addresses is empty.
        return FALSE;

    }


}
