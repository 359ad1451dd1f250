/*
 * Serves the API token management page and the endpoints that create and delete tokens. GET admits
 * any signed-in user, puts administrators through web sudo, then gathers settings, mail server
 * state, the chosen user's keys and the universal keys into a context for the managetokens.vm
 * template. POST checks the name, the custom expiry count, permission for universal keys and the
 * configured maximum expiry. It then applies the token cap for non-administrator targets, saves
 * the key through MoRESTPluginHandler and returns the key's name and value as JSON. DELETE removes
 * a key only when the target user owns it, or, for a universal key, when the caller is an
 * administrator; each of the three handlers first sends anonymous callers to login.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.lanvirio.rest.auth.commons.MoApiKeysService;
import com.lanvirio.rest.auth.commons.MoUserDataService;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.dto.ApiKey;
import com.lanvirio.rest.auth.commons.entity.MoApiKeysEntity;
import com.lanvirio.rest.auth.commons.entity.MoUserdataEntity;
import com.lanvirio.rest.auth.commons.handler.MoOfflineLicenseHandler;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

public class MoManageAPITokens extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoManageAPITokens.class);
    private MoOfflineLicenseHandler moOfflineLicenseHandler;
    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final WebSudoManager webSudoManager;
    private final MoRESTPluginHandler restPluginHandler;
    private final I18nResolver i18nResolver;
    private final MoRESTAuthSettings settings;
    private final MoApiKeysService apiKeysService;
    private final MoUserDataService userDataService;
    private MoApiKeysEntity moApiKeysEntity;
    private MoUserdataEntity moUserdataEntity;
    private MoApiKeysEntity[] moApiKeysEntities;

    public MoManageAPITokens(MoOfflineLicenseHandler moOfflineLicenseHandler, TemplateRenderer templateRenderer, UserManager userManager, LoginUriProvider loginUriProvider,
                             WebSudoManager webSudoManager, MoRESTPluginHandler restPluginHandler,
                             I18nResolver i18nResolver, MoRESTAuthSettings settings, MoUserDataService moUserDataService, MoApiKeysService moApiKeysService) {
        this.moOfflineLicenseHandler = moOfflineLicenseHandler;
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.webSudoManager = webSudoManager;
        this.restPluginHandler = restPluginHandler;
        this.i18nResolver = i18nResolver;
        this.settings = settings;
        this.userDataService = moUserDataService;
        this.apiKeysService = moApiKeysService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Anonymous callers are redirected to the login page built from the current request URI,
        // and nothing else runs for them.
        UserProfile user = userManager.getRemoteUser();
        if (user == null) {
            redirectToLogin(req, resp);
            return;
        }

        // Only administrators go through web sudo; other users see their page without
        // re-authenticating. If an administrator's sudo session has lapsed,
        // enforceWebSudoProtection takes over the response and the method returns without
        // rendering.
        if (this.isAdministrator()) {
            try {
                webSudoManager.willExecuteWebSudoRequest(req);
            } catch (WebSudoSessionException e) {
                LOGGER.debug("admin session expired. Redirecting for websudo protection");
                webSudoManager.enforceWebSudoProtection(req, resp);
                return;
            }
        }

        // setting variables
        Boolean isAzureADConfigPresentWithoutTenantID = false;
        String currentOAuthProvider = defaultIfBlank(settings.getOAuthProvider(), "");
        String azureTenantId = defaultIfBlank(settings.getAzureADTenantID(), "");

        // The flag is set only when the provider is exactly "Azure AD" and no tenant ID is stored;
        // blank settings were turned into empty strings above, so equals and isEmpty never see
        // null.
        if (currentOAuthProvider.equals("Azure AD") && azureTenantId.isEmpty())
            isAzureADConfigPresentWithoutTenantID = true;
        Boolean doNotShowPopUp = this.settings.getDisablePopUp();
        String username = "";
        // An administrator can view another user's tokens by passing userNameToDisplayTokens. For
        // anyone else, or when the parameter is blank, the signed-in user's own name is used, so a
        // non-admin cannot list another user's keys by supplying a name.
        String userNameToDisplayTokens = defaultIfBlank(req.getParameter("userNameToDisplayTokens"), "");
        if (isNotBlank(userNameToDisplayTokens) && this.isAdministrator())
            username = userNameToDisplayTokens;
        else
            username = user.getUsername();
        // A null default SMTP server makes isMailServerSetup false for the template.
        SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
        Boolean allowUsersToCreateTokens = settings.getAllowUsersToCreateTokens();
        // Group membership is checked for the signed-in user, not for the user whose tokens are
        // displayed.
        Boolean isUserAllowedToGenerateBasedOnGroups = checkIfUserBelongsToRestrictTokenGenerationGroups(user.getUsername());
        Boolean isMailServerSetup = true;
        if (mailServer == null)
            isMailServerSetup = false;
        // Keys are looked up for the resolved username, which is the requested user only when the
        // caller is an administrator.
        Map<String, List<String>> apiKeysList = this.restPluginHandler.getApiKeysAfterMigration(username);

        List<ApiKey> universalKeys = restPluginHandler.getApiKeys(MoPluginConstants.ApiConstants.UNIVERSAL_API_KEYS.getKey());
        boolean setMaxExpiryTime = settings.getMaxExpiryTime();
        String maximumExpiryCount = settings.getMaximumExpiryCount();
        String maximumExpiryInterval = settings.getMaximumExpiryInterval();

        this.settings.getDisablePopUp();
        Boolean maxTokenEnabled = settings.getMaxToken();
        // The stored maximum token count must be a decimal integer string; Integer.parseInt throws
        // NumberFormatException for other text or for null.
        Integer maxTokenCount = Integer.parseInt(settings.getMaximumTokenCount());

        Map<String, Object> context = new HashMap<>();
        context.put("req", req);
        context.put("isAdmin", this.isAdministrator());
        Boolean isOAuthProviderConfigured = StringUtils.isNotBlank(settings.getOAuthProvider());
        context.put("platform", i18nResolver.getText("my.plugin.platform"));
        context.put("doNotShowPopUp", doNotShowPopUp);
        context.put("isOAuthProviderConfigured", isOAuthProviderConfigured);
        context.put("isAzureADConfigPresentWithoutTenantID", isAzureADConfigPresentWithoutTenantID);
        context.put("isMailServerSetup", isMailServerSetup);
        context.put("allowUsersToCreateTokens", allowUsersToCreateTokens);
        context.put("restrictTokenGenerationGroupEnabled", settings.getRestrictTokenGenerationGroupEnabled());
        context.put("isUserAllowedToGenerateBasedOnGroups", isUserAllowedToGenerateBasedOnGroups);
        context.put("apiKeysList", apiKeysList);
        context.put("maxTokenEnabled", maxTokenEnabled);
        context.put("maxTokenCount", maxTokenCount);
        context.put("universalKeys", universalKeys);
        // The resolved name, not the raw parameter, goes to the template, so a non-admin always
        // sees their own name here even if they asked for another.
        context.put("userNameToDisplayTokens", username);
        context.put("enableAuthentication", this.settings.getEnableAuthentication());
        context.put("settings", settings);
        context.put("setMaxExpiryTime", setMaxExpiryTime);
        context.put("maximumExpiryCount", maximumExpiryCount);
        // The stored interval is passed through the handler's getMaximumExpiryInterval, and only
        // that result is placed in the context.
        String maximumExpiryIntervalString = restPluginHandler.getMaximumExpiryInterval(maximumExpiryInterval);
        context.put("maximumExpiryInterval", maximumExpiryIntervalString);
        context.put("oauthType", settings.getOauthTokenType());
        context.put("isDatacenter", this.settings.isDatacenter());

        // The content type and charset are set before getWriter, because the writer's encoding is
        // fixed when it is obtained.
        resp.setContentType("text/html;charset=utf-8");
        templateRenderer.render("vm/managetokens.vm", context, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        UserProfile user = userManager.getRemoteUser();
        if (user == null) {
            redirectToLogin(req, resp);
            return;
        }

        String name = req.getParameter("name");
        String keyType = req.getParameter("keyType");
        String expiryTime = req.getParameter("expiryTime");
        String expiryIntervalCount = req.getParameter("expiry_interval_count");
        String expiryInterval = req.getParameter("expiry_interval");
        // BooleanUtils.toBoolean is true only for values such as "true", "on", "yes" or "y" in any
        // case; a missing parameter gives false.
        Boolean sendTokenViaEmail = BooleanUtils.toBoolean(req.getParameter("sendTokenViaEmail"));
        LOGGER.debug("sendTokenViaEmail is  " + sendTokenViaEmail);
        // A blank or missing name is rejected with 400 before any other check.
        if (StringUtils.isBlank(name)) {
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, this.i18nResolver.getText("restauth.error.apikey.name.empty"));
            return;
        }

        // With expiryTime "custom" the interval count must parse to at least 1. NumberUtils.toInt
        // returns 0 for null or non-numeric text, so a missing count, "abc" and "0" are all
        // refused with 403.
        if (StringUtils.equals(expiryTime, "custom") && NumberUtils.toInt(expiryIntervalCount) < 1){
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, "Invalid Expiry time");
            return;
        }

        Boolean isUniversal = BooleanUtils.toBoolean(req.getParameter("isUniversal"));
        LOGGER.debug("isUniversal "+ isUniversal);
        // Only administrators may create universal keys; others get 403.
        if (isUniversal && !this.isAdministrator()) {
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, this.i18nResolver.getText("restauth.error.forbidden"));
            return;
        }

        String username = "";
        // An administrator can create a token for another user through userName only while
        // allowUsersToCreateTokens is off. In every other case, or when the parameter is missing
        // or empty, the token goes to the signed-in user; defaultString turns a missing parameter
        // into "".
        if (!this.settings.getAllowUsersToCreateTokens() && this.isAdministrator()) {
            username = StringUtils.defaultString(req.getParameter("userName"));
        }

        if (username.isEmpty()) {
            username = user.getUsername();
        }
        LOGGER.debug("username = "+ username);

        // Runs before the token cap, so a request past the configured maximum expiry fails with
        // 400 whatever the key count.
        boolean isExpiryValid = isExpiryValid(expiryTime, expiryInterval, expiryIntervalCount);
        if (!isExpiryValid) {
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, this.i18nResolver.getText("restauth.error.apikey.invalid.expiry"));
            return;
        }

        String platform = this.i18nResolver.getText("my.plugin.platform");
        LOGGER.debug("platform = "+ platform);

        // The cap counts the target user's keys plus all universal keys. Example: 3 own keys and 2
        // universal keys with a maximum of 5 gives 5 >= 5, so the request is refused with 403. The
        // cap is skipped when the target user is an administrator or when the limit is disabled.
        int apiKeyCount = restPluginHandler.getApiKeysAfterMigration(username).size();
        int maxTokenCount = Integer.parseInt(settings.getMaximumTokenCount());
        boolean maxTokenEnabled = settings.getMaxToken();
        List<ApiKey> universalKeys = restPluginHandler.getApiKeys(MoPluginConstants.ApiConstants.UNIVERSAL_API_KEYS.getKey());
        LOGGER.debug("Key count : " + (apiKeyCount + universalKeys.size()));
        if (!this.isAdministrator(username) && maxTokenEnabled && (apiKeyCount + universalKeys.size()) >= maxTokenCount) {
            LOGGER.debug("Maximum Token count exceeded");
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, "Unable to create new token. Maximum tokens limit reached. Please delete expired/unused tokens to create new ones.");
        } else {
            // A universal key is stored under the UNIVERSAL_API_KEYS key instead of a username.
            // The response returns the key value itself, so the caller sees it in this response.
            ApiKey apiKey = restPluginHandler.saveApiKey(name, isUniversal ? MoPluginConstants.ApiConstants.UNIVERSAL_API_KEYS.getKey() : username, keyType, expiryTime, expiryInterval, expiryIntervalCount, platform, sendTokenViaEmail);
            LOGGER.debug("API Key Generated");
            JsonObject data = createApiKeyResponse(apiKey);
            MoHttpUtils.sendResponse(resp, data);
        }
    }

    /**
     * When maximum expiry is enforced, both dates come from the same instant and the same
     * expiryTime: one with the requested interval and count, one with the configured maximum. The
     * request passes when its date is not after the maximum, so equal dates are accepted. With no
     * maximum every request passes, and with a maximum a blank expiryTime fails.
     */
    private boolean isExpiryValid(String expiryTime, String expiryInterval, String expiryIntervalCount) {
        if (!this.settings.getMaxExpiryTime()) {
            return true;
        }
        if (StringUtils.isBlank(expiryTime)) {
            return false;
        }

        String maximumExpiryCount = this.settings.getMaximumExpiryCount();
        String maximumExpiryInterval = this.settings.getMaximumExpiryInterval();
        Date currentDate = new Date();
        Date inputExpiryDate = this.restPluginHandler.calculateExpiryDate(currentDate, expiryTime, expiryInterval, expiryIntervalCount);
        Date maxExpiryDate = this.restPluginHandler.calculateExpiryDate(currentDate, expiryTime, maximumExpiryInterval, maximumExpiryCount);
        return !inputExpiryDate.after(maxExpiryDate);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        UserProfile user = userManager.getRemoteUser();
        if (user == null) {
            redirectToLogin(req, resp);
            return;
        }
        String username = user.getUsername();
        // Administrators can delete another user's key through currentUserToDisplayTokens;
        // everyone else is held to their own name.
        String userNameToDeleteTokens = defaultIfBlank(req.getParameter("currentUserToDisplayTokens"), "");

        if(isNotBlank(userNameToDeleteTokens) && this.isAdministrator()){
            username = userNameToDeleteTokens;
        }

        String id = req.getParameter("id");
        if (StringUtils.isBlank(id)) {
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, this.i18nResolver.getText("restauth.error.apikey.id.empty"));
            return;
        }
        // An ID counts as owned when it is in the user's key ID list or is a key of the map from
        // getApiKeysAfterMigration, so both lookups are consulted.
        boolean isOwnKey = restPluginHandler.getApiKeyIds(username).contains(id) || restPluginHandler.getApiKeysAfterMigration(username).containsKey(id);
        Boolean isUniversal = restPluginHandler.getApiKeyIds(MoPluginConstants.ApiConstants.UNIVERSAL_API_KEYS.getKey()).contains(id);
        // A universal key needs an administrator, and any other key must be owned by the resolved
        // user. An ID that is neither universal nor owned therefore fails the ownership test and
        // is refused with 403.
        if (isUniversal ? !this.isAdministrator() : !isOwnKey) {
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, this.i18nResolver.getText("restauth.error.apikey.id.no.delete.permission"));
            return;
        }
        // The key is removed both through apiKeysService and from the handler's store, where
        // isUniversal picks the universal list or the user's keys.
        apiKeysService.deleteApiKey(id);
        this.restPluginHandler.deleteApiKey(id, username, isUniversal);
        JsonObject jsonObject = createDeleteKeyResponse();
        MoHttpUtils.sendResponse(resp, jsonObject);
    }

    private JsonObject createDeleteKeyResponse() {
        JsonObject deleteKeyResponse = new JsonObject();
        deleteKeyResponse.addProperty("status", "SUCCESS");
        deleteKeyResponse.addProperty("message", "API Key Deleted Successfully");
        return deleteKeyResponse;
    }

    /**
     * Reads the remote user again on every call; every caller here reaches it only after the null
     * check on the remote user has passed.
     */
    private boolean isAdministrator() {
        UserProfile userProfile = this.userManager.getRemoteUser();
        return this.userManager.isAdmin(userProfile.getUserKey());
    }

    /**
     * Checks the named user rather than the caller; an unknown name yields false, so that user
     * stays subject to the token cap.
     */
    private boolean isAdministrator(final String username) {
        UserProfile userProfile = this.userManager.getUserProfile(username);
        if (userProfile != null) {
            return this.userManager.isAdmin(userProfile.getUserKey());
        }
        return false;
    }


    private JsonObject createApiKeyResponse(ApiKey apiKey) {
        JsonObject data = new JsonObject();
        data.addProperty("name", apiKey.getName());
        data.addProperty("key", apiKey.getKey());
        return data;
    }

    /**
     * The login URI carries the current request URI and is passed through MoRESTUtils.sanitizeText
     * before the redirect is sent.
     */
    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String LoginUri = MoRESTUtils.sanitizeText(this.loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());
        resp.sendRedirect(LoginUri);
    }

    /**
     * Returns true as soon as the user is found in any configured group, and false when the list
     * is empty or no group matches.
     */
    private Boolean checkIfUserBelongsToRestrictTokenGenerationGroups(String username) {
        List<String> restrictTokenGenerationGroupsList = (List) settings.getRestrictTokenGenerationGroups();
        if (restrictTokenGenerationGroupsList.isEmpty()) {
            return false;
        }
        // checking if user belong to restrict token generation groups
        for (String restrictTokenGenerationGroup : restrictTokenGenerationGroupsList) {
            if (userManager.isUserInGroup(username, restrictTokenGenerationGroup)) {
                return true;
            }
        }
        return false;
    }
}
