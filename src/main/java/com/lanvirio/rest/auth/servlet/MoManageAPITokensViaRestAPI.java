/*
 * Issues a new API token in response to a GET request, for a caller who proves who they are
 * through the Authorization header. The header credential is Base64-decoded: a "user:key" value is
 * checked against the user's stored hashed keys, and any other value, when the plugin handler
 * reports it is configured, is sent still encoded to verifyToken and its user is resolved by
 * username or unique email. Both paths then check the caller's right to create tokens and the
 * token count limit. They save the key with either the requested expiry or the configured maximum,
 * and reply with a JSON body holding the key and its expiry date. Failures become JSON error
 * bodies with matching HTTP status codes, and doPost does nothing beyond logging.
 */
package com.lanvirio.rest.auth.servlet;

import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.json.jsonorg.JSONTokener;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.google.gson.JsonParseException;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.dto.ApiKey;
import com.lanvirio.rest.auth.commons.exceptions.MoPluginException;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.handler.UtilDecisionHandler;
import com.lanvirio.rest.auth.commons.util.MoHashUtils;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants;
import com.lanvirio.rest.auth.commons.util.PlatformUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoManageAPITokensViaRestAPI extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoManageAPITokensViaRestAPI.class);
    private final I18nResolver i18nResolver;
    /**
     * Reassigned on each doGet from the platform text, so this field is shared across concurrent
     * requests to the one servlet instance.
     */
    private PlatformUtils platformUtils;
    private UserAccessor userAccessor;
    private MoRESTAuthSettings settings;
    private MoRESTPluginHandler moRESTPluginHandler;
    private MoHttpUtils moHttpUtils;
    private UserManager userManager;

    public MoManageAPITokensViaRestAPI(I18nResolver i18nResolver, UserAccessor userAccessor, MoRESTAuthSettings settings, MoRESTPluginHandler moRESTPluginHandler,MoHttpUtils moHttpUtils, UserManager userManager) {
        this.i18nResolver = i18nResolver;
        this.userAccessor = userAccessor;
        this.settings = settings;
        this.moRESTPluginHandler = moRESTPluginHandler;
        this.moHttpUtils = moHttpUtils;
        this.userManager = userManager;
    }
    /**
     * Expects a JSON body with "name" and "expiryTime", plus "expiryInterval" and
     * "expiryIntervalCount" whenever expiryTime is not "never"; the body is read only after the
     * header check passes.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, MoPluginException, JsonParseException {

        LOGGER.debug("Configure API tokens via Rest API servlet called from doGet");
        try {

            Enumeration headerNames = request.getHeaderNames();
            String value = "";
            String headerName = "";
            String username = "";
            String apiKey = "";
            String encodedKey = "";
            String expiryInterval = "0";
            String expiryIntervalCount = "0";

            String authorization = request.getHeader("Authorization");
            // Rejects a missing header, or one without a second space-separated part, before
            // anything else is read, so the split in the loop below always finds a second element.
            if (authorization == null || authorization.split(" ").length < 2) {
                showErrorMessage(response, HttpServletResponse.SC_UNAUTHORIZED, "Credentials are required to fetch the API token");
                return;
            }
//            getting header from request
            while (headerNames.hasMoreElements()) {

                // Header names are matched ignoring case; value keeps only the credential after
                // the scheme, and encodedKey holds that credential undecoded for the provider
                // path.
                headerName = (String) headerNames.nextElement();
                if (!StringUtils.equalsIgnoreCase("Authorization", headerName)) {
                    continue;
                }
                value = request.getHeader(headerName);
                value = value.split(" ")[1];
            //  Decoding key which is in Base 64 and converting to string
                encodedKey = value;
                // The credential is Base64-decoded as UTF-8, so a header holding the encoding of
                // "user:key" leaves value as "user:key".
                value = new String(Base64.decodeBase64(value.getBytes()), StandardCharsets.UTF_8);
                LOGGER.debug("The authorization key is decoded");
                break;
            }
            // The platform text selects the platform utilities and is also stored with each saved
            // key.
            String platform = i18nResolver.getText("my.plugin.platform");
            this.platformUtils = UtilDecisionHandler.getPlatFormUtils(platform);
//            getting json object from request body which contains keyName, expirytime, expiry interval and expiry intervalCount

            StringBuffer requestBody = new StringBuffer();
            String line = null;
            BufferedReader reader = request.getReader();
            // Lines are joined without their line breaks, which leaves a JSON body's meaning
            // unchanged.
            while ((line = reader.readLine()) != null)
                requestBody.append(line);

            JSONTokener jsonTokener = new JSONTokener(requestBody.toString());
            JSONObject json = new JSONObject(jsonTokener);
            // getString throws when a key is missing, which lands in the generic handler as a 500
            // carrying the parser's message.
            String keyName = json.getString("name");
            String expiryTime = json.getString("expiryTime");

            // For "never" the interval fields are not read, so they stay "0", and expiryTime
            // becomes empty.
            if (!expiryTime.equals("never")) {
                expiryInterval = json.getString("expiryInterval");
                expiryIntervalCount = json.getString("expiryIntervalCount");
            }
            if (expiryTime.equals("never")) {
                expiryTime = "";
            }
            // Interval names are mapped to the codes passed on to calculateExpiryDate and
            // saveApiKey; "days" gives "5", "months" gives "2", and any other value, including the
            // default "0", gives "1".
            if (expiryInterval.equals("days")) {
                expiryInterval = "5";
            } else if (expiryInterval.equals("months")) {
                expiryInterval = "2";
            } else {
                expiryInterval = "1";
            }
            //check if the requested expiry is within the maximum token expiry
            Boolean isExpiryValid = isExpiryValid(expiryTime, expiryInterval, expiryIntervalCount);
            LOGGER.debug("isExpiryValid:-" + isExpiryValid);
//            if key is api key
            if (value.split(":").length == 2) {
                LOGGER.debug("Api token is entered");
                String[] credentialParts = value.split(":");
                username = credentialParts[0];
                apiKey = credentialParts[1];
                // check if api kEY is correct or not
                Boolean isApiKeyValid = validateApiKey(username, apiKey);

                if (isApiKeyValid) {
                    ConfluenceUserImpl user = (ConfluenceUserImpl) userAccessor.getUserByName(username);
                    if (user != null) {
                        LOGGER.debug("Valid user");
                    //check if the user is allowed to create tokens
                        if (checkUserPermissions(username)) {
                            LOGGER.error("Permissions denied");
                            showErrorMessage(response, HttpServletResponse.SC_FORBIDDEN, "User does not have permission to execute this operation");
                            return;
                        }
                        //check if maximum token count is reached
                        if (maxTokenCountReached(username)) {
                            LOGGER.debug("Maximum Token count exceeded");
                            showErrorMessage(response, HttpServletResponse.SC_FORBIDDEN, "Unable to create new token. Maximum tokens limit reached. Please delete expired/unused tokens to create new ones. Please contact your administrator if you want to increase the maximum token limit.");
                            return;
                        }
                        LOGGER.debug("Generating API token");
                        // if valid generate the key
                        moRESTPluginHandler.generateRandomAlphaNumericKey(24);
                        ApiKey generatedKey = null;
                        // A failed expiry check, including an empty expiry while a maximum is
                        // enforced, saves the key as "custom" with the configured maximum interval
                        // and count instead of the requested ones.
                        if (!isExpiryValid) {
                            //if expiry is not valid then use the maximum expiry from settings
                            generatedKey = moRESTPluginHandler.saveApiKey(keyName, username, "bearer", "custom", settings.getMaximumExpiryInterval(), settings.getMaximumExpiryCount(), platform,false);
                        } else {
                            generatedKey = moRESTPluginHandler.saveApiKey(keyName, username, "bearer", expiryTime, expiryInterval, expiryIntervalCount, platform,false);
                        }
                        // The reply nests the token type, key and expiry date under "Message" in
                        // the success envelope.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Token Type", "Bearer");
                        jsonObject.put("Api Key ", generatedKey.getKey());
                        jsonObject.put("expires on", generatedKey.getExpiryDate());
                        showSuccessMessage(response, jsonObject, "Successfully generated api key");
                        return;
                    } else {
                        LOGGER.error("Invalid user");
                        showErrorMessage(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid user:- No user  or more than one user found with this username/email address");
                        return;

                    }
                } else {
                    LOGGER.error("Invalid Api key entered");
                    showErrorMessage(response, HttpServletResponse.SC_UNAUTHORIZED, "Entered api key does not match the keys configured for the user");
                    return;
                }
            } else if (moRESTPluginHandler.isConfigured()) {
                //if key is access token then verify it from server
                LOGGER.debug("Access token is received");
                // The provider check receives the still-encoded credential, and the literal result
                // "verificationFailed" marks a rejected token.
                String userInfoResponse = moHttpUtils.verifyToken(encodedKey);
                if(userInfoResponse.equals("verificationFailed")){
                    showErrorMessage(response, HttpServletResponse.SC_UNAUTHORIZED, "Token verification failed");
                    return;
                }
                String userFetched = moRESTPluginHandler.getUsernameInResponse(userInfoResponse);
                // Looks up by username first, then by email; a null result covers both no match
                // and an email shared by several users.
                ConfluenceUserImpl user = findUserbyUsernameOrEmail(userFetched);
                if(user==null){
                    LOGGER.error("Invalid user");
                    showErrorMessage(response,HttpServletResponse.SC_BAD_REQUEST,"No user or more than one user found with this username/email address");
                    return;
                }
                LOGGER.debug("Valid user found");
                if (checkUserPermissions(user.getName())) {
                    LOGGER.error("Permissions denied");
                    showErrorMessage(response, HttpServletResponse.SC_FORBIDDEN, "User does not have permission to execute this operation");
                    return;
                }
                //check if maximum token count is reached

                if (maxTokenCountReached(user.getName())) {
                    LOGGER.debug("Maximum Token count exceeded");
                    showErrorMessage(response, HttpServletResponse.SC_FORBIDDEN, "Unable to create new token. Maximum tokens limit reached. Please delete expired/unused tokens to create new ones. Please contact your administrator if you want to increase the maximum token limit.");
                    return;
                }
                LOGGER.debug("Generating API key");
                moRESTPluginHandler.generateRandomAlphaNumericKey(24);
                ApiKey generatedKey = null;
                // Same expiry fallback as the API key path, keyed by the resolved user's name
                // rather than the provider's value.
                if (!isExpiryValid) {
                    //if expiry is not valid then use the maximum expiry from settings
                    generatedKey = moRESTPluginHandler.saveApiKey(keyName, user.getName(), "bearer", "custom", settings.getMaximumExpiryInterval(), settings.getMaximumExpiryCount(), platform,false);
                } else {
                    generatedKey = moRESTPluginHandler.saveApiKey(keyName, user.getName(), "bearer", expiryTime, expiryInterval, expiryIntervalCount, platform,false);
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Token Type", "Bearer");
                jsonObject.put("Api Key", generatedKey.getKey());
                jsonObject.put("expires on", generatedKey.getExpiryDate());
                showSuccessMessage(response, jsonObject, "Successfully generated Api token");
                return;
            } else {
                LOGGER.error("API token is not used or is invalid or OAuth provider is not configured");
                showErrorMessage(response, HttpServletResponse.SC_BAD_REQUEST, "Api token is not used or is invalid or  Oauth provider is not configured");
                return;
            }
        } catch (MoPluginException e) {
            LOGGER.error("An error occurred while verifying access token");
            showErrorMessage(response, HttpServletResponse.SC_UNAUTHORIZED, "An error occurred while verifying access token " + e.getMessage());
            return;
        } catch (JsonParseException e) {
            LOGGER.error("An error occurred while reading response from the provider" + e);
            showErrorMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Response from the provider is not correct json " + e.getMessage());
            return;
        } catch (Exception e) {
            LOGGER.error("Exception occured and it is " + e);
            showErrorMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            return;
        }
    }
    /**
     * Writes nothing to the response; only GET issues tokens.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse response) {
        LOGGER.debug("do post method called");
    }
    /**
     * Writes {"Status":"ERROR","Description":...} with the given status and closes the stream; a
     * failure while writing is only logged.
     */
    private void showErrorMessage(HttpServletResponse response, int errorCode, String description) {
        JSONObject json = new JSONObject();
        try {
            json.put("Status", "ERROR");
            json.put("Description", description);
            response.setStatus(errorCode);
            response.setContentType("application/json");
            response.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().close();
        } catch (Exception e) {
            LOGGER.error("An error occurred while showing error messages. ", e);
        }
    }

    /**
     * Hashes the key with the user's salt, Base64-encodes the hash string's bytes, and returns
     * true if any stored detail list for the user contains that encoding; no stored keys gives
     * false.
     */
    private boolean validateApiKey(String username, String apiKey) {
        LOGGER.debug("Validating API Key");
        byte[] salt = settings.getSalt(username);
        String hashedKey = MoHashUtils.hash(apiKey, salt);
        String encodedString = java.util.Base64.getEncoder().encodeToString(hashedKey.getBytes());
        List<List<String>> apiKeys = new ArrayList<>(moRESTPluginHandler.getApiKeysAfterMigration(username).values());
        for(List<String> apiKeyDetails:apiKeys){
            if (apiKeyDetails.contains(encodedString)) {
                return apiKeyDetails.contains(encodedString);
            }
        }
        return false;
    }

    //verify that the expiry of the key is not after the maximum expiry of api keys set in settings
    private Boolean isExpiryValid(String expiryTime, String expiryInterval, String expiryIntervalCount) {
        if (!settings.getMaxExpiryTime()) {
            return true;
        } else {
            if (StringUtils.isBlank(expiryTime)) {
                return false;
            }
            String maximumExpiryCount = settings.getMaximumExpiryCount();
            String maximumExpiryInterval = settings.getMaximumExpiryInterval();
            Date currentDate = new Date();
            Date inputExpiryDate = moRESTPluginHandler.calculateExpiryDate(currentDate, expiryTime, expiryInterval, expiryIntervalCount);
            Date maxExpiryDate = moRESTPluginHandler.calculateExpiryDate(currentDate, expiryTime, maximumExpiryInterval, maximumExpiryCount);
            //verifying if maximum expiry date does not lie before the input date
            return !inputExpiryDate.after(maxExpiryDate);
        }
    }

    /**
     * Replies 200 with Status, the nested message and a description; unlike showErrorMessage it
     * leaves the output stream open.
     */
    private void showSuccessMessage(HttpServletResponse response,JSONObject message, String description) {
        JSONObject json = new JSONObject();
        try {
            json.put("Status", "Success");
            json.put("Message", message);
            json.put("Description", description);
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json");
            response.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.error("An exception occured while creating tokens");
            e.printStackTrace();
        }
    }
    //getting the user object from username /email address
    public ConfluenceUserImpl findUserbyUsernameOrEmail(String usernameOrEmail){
        
        ConfluenceUserImpl user =(ConfluenceUserImpl)userAccessor.getUserByName(usernameOrEmail);
        
        if(user !=null)
        {
            return user;
        }
         
        LOGGER.debug("email = "+usernameOrEmail);
        String username = searchUserByEmail(usernameOrEmail);
        LOGGER.debug("found username = "+username);
        if(username == null)
        {
            return null;
        }
        return (ConfluenceUserImpl)userAccessor.getUserByName(username);
    }

    /**
     * Walks every match and keeps the last name seen; more than one match gives null, and no match
     * returns the initial empty string.
     */
    public String searchUserByEmail(String email)
    {
        LOGGER.debug("Searching for Confluence user with email : "+email);
        int count=0;
        String username ="";
        SearchResult searchResult= userAccessor.getUsersByEmail(email);
        Pager<User> pager = searchResult.pager();
 
        for (User user : pager) {
            username = user.getName();
            count++;
        }
        if(count > 1){
            LOGGER.debug("Multiple users with same email found");
            return null;
        }
        LOGGER.debug("Found user by email = "+username);
        return username;
    }

    //Check if the maximum token limit has been reached
    public Boolean maxTokenCountReached(String username){
        Integer apiKeyCount = moRESTPluginHandler.getApiKeysAfterMigration(username).size();
        Integer maxTokenCount = Integer.parseInt(settings.getMaximumTokenCount());
        Boolean maxTokenEnabled = settings.getMaxToken();
        UserProfile userProfile=userManager.getUserProfile(username);
        boolean isAdmin = userManager.isAdmin(userProfile.getUserKey());
        List<ApiKey> universalKeys = moRESTPluginHandler.getApiKeys(MoPluginConstants.ApiConstants.UNIVERSAL_API_KEYS.getKey());

        return !isAdmin && maxTokenEnabled && apiKeyCount + universalKeys.size() >= maxTokenCount;
    }

    //Check user permissions for creating API tokens
    public Boolean checkUserPermissions(String username){
        UserProfile user = userManager.getUserProfile(username);
        boolean isAdmin = userManager.isAdmin(user.getUserKey()); //Check if user is an administrator
        boolean usersAllowedToCreateTokens = settings.getAllowUsersToCreateTokens(); //Check if users are allowed to create tokens
        boolean restrictTokenGenerationGroupEnabled = settings.getRestrictTokenGenerationGroupEnabled(); //Check if token generation is restricted to specific groups
        boolean userIsInPermittedGroups = false; //Check if the user is in any of the permitted groups for token generation
        List<String> restrictTokenGenerationGroupsList = (List<String>) settings.getRestrictTokenGenerationGroups(); //Get the list of groups permitted for token generation

        if(!restrictTokenGenerationGroupsList.isEmpty()){
            for (String restrictTokenGenerationGroup : restrictTokenGenerationGroupsList) {
                if (userManager.isUserInGroup(username, restrictTokenGenerationGroup)) {
                    userIsInPermittedGroups = true;
                    break;
                }
            }
        }
//      Return true if the user is not an admin and one of the following conditions is met:
//      1. Users are not allowed to create tokens
//      2. Token generation group restriction is enabled but the user is not in any of the permitted groups
        return !isAdmin && (!usersAllowedToCreateTokens || (restrictTokenGenerationGroupEnabled && !userIsInPermittedGroups));
    }
}
