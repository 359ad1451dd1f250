/*
 * Backs the admin form for client-credentials settings. The action framework fills the fields from
 * request parameters through the setters. validate() checks the submitted URLs and the
 * service-account username, and execute() saves through the plugin handler when the submitted flag
 * is set. Both paths end in initializeForm(), which overwrites every form field with what the
 * settings object holds, so the page shows stored values rather than the raw request. The reload
 * must therefore come after any save.
 */
package com.lanvirio.rest.auth.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.themes.ThemeHelper;
import com.atlassian.confluence.user.UserAccessor;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoClientCredentials extends ConfluenceActionSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoClientCredentials.class);
    private MoRESTAuthSettings settings;
    private MoRESTPluginHandler pluginHandler;
    /**
     * Filled from getHelper() as a field initialiser, so it is taken during construction, before
     * the constructor body assigns the injected services. It is used only to turn message keys
     * into text.
     */
    private final ThemeHelper i18nHelper = getHelper();
    private UserAccessor userAccessor;
    private String platform;

    /**
     * A primitive, so it stays false when the request carries no flag, and a plain page load skips
     * the save.
     */
    private boolean clientCredFormSubmitted;
    private String oauthProvider;
    private String introspectionUrl;
    private String redirectUri;
    private String clientId;
    private String clientSecret;
    private String username;
    private String scope;
    private String oauthType;

    @Override
    public void validate() {
        List<String> validationErrors = new ArrayList<>();
        if (StringUtils.isNotBlank(introspectionUrl)) {
            try {
                new URL(introspectionUrl);
            } catch (MalformedURLException e) {
                LOGGER.error(e.getMessage());
                validationErrors.add("restauth.error.introspection.invalid");
            }
        }
        if (StringUtils.isNotBlank(redirectUri)) {
            try {
                new URL(redirectUri);
            } catch (MalformedURLException e) {
                LOGGER.error(e.getMessage());
                validationErrors.add("restauth.error.redirect.invalid");
            }
        }

        // A blank username is accepted. A non-blank one must name a user that the user accessor
        // reports as existing, or its key is added.
        if(StringUtils.isNotBlank(username)){
            LOGGER.debug(username);
            LOGGER.debug("bool : " +userAccessor.exists(username));
            if(!userAccessor.exists(username)){
                validationErrors.add("restauth.error.username.invalid");
            }
        }

        // Errors are recorded as message keys. The form is then reloaded from storage, so the
        // redisplayed page shows stored values, not the rejected input.
        if (!validationErrors.isEmpty()) {
            for (String errorKey : validationErrors) {
                addActionError(errorKey);
            }
            initializeForm();
        }
    }

    public String execute() {
        LOGGER.debug("Submitted: " + clientCredFormSubmitted);
        if (clientCredFormSubmitted) {
            LOGGER.debug("Client Credentials Form Submitted");
            // Hands the seven bound values to the handler in this order; initializeForm() below
            // then reads the stored copy back.
            pluginHandler.saveClientCredentialSettings(oauthProvider, introspectionUrl, redirectUri, clientId, clientSecret, username, scope);
            // The save confirmation is resolved to text before it is added, along with an extra
            // argument array.
            addActionMessage(i18nHelper.getText("restauth.success.save"), new Object[]{"success", true, null});
        }
        // Populate the form

        initializeForm();

        return SUCCESS;
    }

    /**
     * Overwrites each form field from the settings object, the secret included, and discards
     * whatever the request bound.
     */
    private void initializeForm() {
        LOGGER.debug("Inside initialise form");
        this.oauthProvider = settings.getClientCredProviderName();
        this.introspectionUrl = settings.getClientCredIntrospectionEndpoint();
        this.redirectUri = settings.getClientCredRedirectUri();
        this.clientId = settings.getClientCredClientId();
        this.clientSecret = settings.getClientCredClientSecret();
        this.username = settings.getServiceAccountUsername();
        this.scope = settings.getClientCredScope();
        this.oauthType = settings.getOauthTokenType();
    }

    /**
     * Returns the localised text of a fixed key on each call; the platform field is never read.
     */
    public String getPlatform() {
        return i18nHelper.getText("my.plugin.platform");
    }

    public MoClientCredentials(MoRESTAuthSettings settings, MoRESTPluginHandler pluginHandler, UserAccessor userAccessor) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.userAccessor = userAccessor;
    }

    public Boolean getClientCredFormSubmitted() {
        return clientCredFormSubmitted;
    }

    public void setClientCredFormSubmitted(Boolean clientCredFormSubmitted) {
        this.clientCredFormSubmitted = clientCredFormSubmitted;
    }

    public String getOauthProvider() {
        return oauthProvider;
    }

    public void setOauthProvider(String oauthProvider) {
        this.oauthProvider = oauthProvider;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIntrospectionUrl() {
        return introspectionUrl;
    }

    public void setIntrospectionUrl(String introspectionUrl) {
        this.introspectionUrl = introspectionUrl;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getOauthType() {
        return oauthType;
    }

    public void setOauthType(String oauthType) {
        this.oauthType = oauthType;
    }

    public MoRESTAuthSettings getSettings() {
        return settings;
    }

    public void setSettings(MoRESTAuthSettings settings) {
        this.settings = settings;
    }
}
