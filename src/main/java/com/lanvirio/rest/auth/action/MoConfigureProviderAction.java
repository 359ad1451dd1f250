/*
 * Drives the provider configuration admin page. doValidate() first runs the handler's websudo
 * check on the current request. Then, only for a submitted form, it collects error keys for a
 * malformed introspection URL and for fields that particular providers require. execute() saves
 * the common client settings and at most one provider-specific setting chosen by exact name. It
 * then reloads every form field from the settings object and resets the package log level from the
 * stored debug flag. The provider dropdown list comes from the Providers enum rather than from any
 * stored field.
 */
package com.lanvirio.rest.auth.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.themes.ThemeHelper;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoOfflineLicenseHandler;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants.Providers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lanvirio.rest.auth.commons.util.MoPluginConstants.Providers.*;

public class MoConfigureProviderAction extends ConfluenceActionSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoConfigureProviderAction.class);
    private MoRESTAuthSettings settings;
    private MoRESTPluginHandler pluginHandler;
    private String oauthProvider;
    private MoOfflineLicenseHandler moOfflineLicenseHandler;
    private List<String> oauthProviders;
    private String keycloakHost;
    private String keycloakRealm;
    private String salesforceDomain;
    private String awsCognitoDomainName;
    private String oktaDomainName;
    private String usernameAttribute;
    private String introspectionEndpoint;
    private String azureAdTenantID;
    /**
     * A wrapper, so it may be null when the request omits it. Both checks pass it through
     * BooleanUtils.toBoolean, which treats null as false.
     */
    private Boolean providerSubmitted;
    /**
     * Taken from getHelper() during construction and used to resolve message keys into text.
     */
    private final ThemeHelper i18nHelper = getHelper();
    private String platform;
    private Boolean enableDebugLogs;
    private Boolean hideSensitiveInformation;
    private String baseUrl;

    private String authEndpointForCustomProvider;
    private String tokenEndpointForCustomProvider;
    private String clientID;
    private String clientSecret;
    private String scope;
    private String state;
    private String oauthType;
    private boolean isDatacenter;


    public MoConfigureProviderAction(MoRESTAuthSettings settings, MoRESTPluginHandler pluginHandler, MoOfflineLicenseHandler moOfflineLicenseHandler) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.moOfflineLicenseHandler = moOfflineLicenseHandler;
    }

    public void doValidate() {
        // Runs before anything else, on plain loads as well as on submissions, with the current
        // request and a null second argument.
        MoRESTPluginHandler.enforceWebsudoProtection(getCurrentRequest(), null);
        List<String> validationErrors = new ArrayList<>();
        // Without a submission nothing is checked and no errors are added.
        if (BooleanUtils.toBoolean(this.providerSubmitted)) {
            // A non-blank endpoint must parse as a URL whatever the provider. A blank one is an
            // error only when the provider is "custom" in any letter case. So provider "Custom"
            // with a blank endpoint adds the empty key, while provider "Google" with a blank
            // endpoint adds nothing.
            if (StringUtils.isNotBlank(this.introspectionEndpoint)) {
                try {
                    new URL(this.introspectionEndpoint);
                } catch (MalformedURLException e) {
                    LOGGER.error(e.getMessage());
                    validationErrors.add("restauth.error.introspection.invalid");
                }
            } else if(StringUtils.equalsIgnoreCase(this.oauthProvider,"custom")) {
                validationErrors.add("restauth.error.introspection.empty");
            }

            // The provider checks below match fixed names ignoring case, and only one can match a
            // given value. Keycloak needs both host and realm, and each missing value adds its own
            // key, so a form with neither yields two errors.
            if (StringUtils.equalsIgnoreCase(this.oauthProvider, "keycloak")) {
                if (StringUtils.isBlank(this.keycloakHost)) {
                    validationErrors.add("restauth.error.keycloakhost.empty");
                }
                if (StringUtils.isBlank(this.keycloakRealm)) {
                    validationErrors.add("restauth.error.keycloakrealm.empty");
                }
            }

            if (StringUtils.equalsIgnoreCase(this.oauthProvider, "salesforce")) {
                if (StringUtils.isBlank(this.salesforceDomain)) {
                    validationErrors.add("restauth.error.salesforcedomain.empty");
                }
            }

            // AWS Cognito and Okta report a missing domain under the same key, so the message
            // alone does not show which provider was selected.
            if (StringUtils.equalsIgnoreCase(this.oauthProvider, "AWS Cognito")) {
                if (StringUtils.isBlank(this.awsCognitoDomainName)) {
                    validationErrors.add("restauth.error.domainName.empty");
                }
            }
            if (StringUtils.equalsIgnoreCase(this.oauthProvider, "Okta")) {
                if (StringUtils.isBlank(this.oktaDomainName)) {
                    validationErrors.add("restauth.error.domainName.empty");
                }
            }
            // These calls use the older commons-lang StringUtils. equalsIgnoreCase and isBlank
            // behave the same there as the lang3 versions used above.
            if (org.apache.commons.lang.StringUtils.equalsIgnoreCase(this.oauthProvider, "Azure AD")) {
                if (org.apache.commons.lang.StringUtils.isBlank(this.azureAdTenantID)) {
                    validationErrors.add("restauth.error.tenant_id.empty");
                }
            }
        }

        // On any error the form fields are reset from stored settings, so the page redisplays
        // saved values alongside the error keys.
        if (!validationErrors.isEmpty()) {
            for (String errorKey : validationErrors) {
                addActionError(errorKey);
            }
            initializeForm();
        }
    }

    @Override
    public String execute() {
        if (BooleanUtils.toBoolean(this.providerSubmitted)) {
            // The common client fields and the username attribute are saved for every provider,
            // before any provider-specific step.
            pluginHandler.saveOauthProviderConfig(this.oauthProvider, this.clientID,this.clientSecret,this.scope,this.state,usernameAttribute);

            // Names here are matched exactly, case included, against each enum constant's name,
            // and only the first matching branch runs. Azure and Azure B2C share the tenant-ID
            // save, and the two GitHub entries share one save. A name that matches no branch gets
            // only the common save above.
            if(StringUtils.equals(this.oauthProvider, KEYCLOAK.getName())){
                pluginHandler.saveKeyCloakConfig(this.keycloakHost, this.keycloakRealm);
            }else if(StringUtils.equals(this.oauthProvider, AZURE.getName()) || StringUtils.equals(this.oauthProvider,AZURE_B2C.getName())){
                pluginHandler.saveAzureConfig(this.azureAdTenantID);
            }else if (StringUtils.equals(this.oauthProvider, GITHUB.getName()) || StringUtils.equals(this.oauthProvider, GITHUB_ENTERPRISE.getName())){
                pluginHandler.saveGithubConfig();
            }else if(StringUtils.equals(this.oauthProvider, MEETUP.getName())){
                pluginHandler.saveMeetupConfig();
            }else if(StringUtils.equals(this.oauthProvider, SLACK.getName())){
                pluginHandler.saveSlackConfig();
            }else if (StringUtils.equals(this.oauthProvider, SALESFORCE.getName())) {
                pluginHandler.saveSalesforceConfig(this.salesforceDomain);
            }else if(StringUtils.equals(this.oauthProvider, AWS_Cognito.getName())){
                pluginHandler.saveAwsCognitoConfig(this.awsCognitoDomainName);
            }else if(StringUtils.equals(this.oauthProvider,GOOGLE.getName())){
                pluginHandler.saveGoogleConfig();
            }else if(StringUtils.equals(this.oauthProvider,GITLAB.getName())){
                pluginHandler.saveGitlabConfig();
            }else if(StringUtils.equals(this.oauthProvider,FACEBOOK.getName())){
                pluginHandler.saveFacebookConfig();
            }else if(StringUtils.equals(this.oauthProvider,DISCORD.getName())){
                pluginHandler.saveDiscordConfig();
            }else if(StringUtils.equals(this.oauthProvider, OKTA.getName())){
                pluginHandler.saveOkta(this.oktaDomainName);
            }else if(StringUtils.equals(this.oauthProvider, "custom")){
                pluginHandler.saveCustomConfig(this.introspectionEndpoint, this.authEndpointForCustomProvider, this.tokenEndpointForCustomProvider);
            }

            // Added after any submission that reaches execute, whichever branch ran.
            addActionMessage(i18nHelper.getText("restauth.success.save"), new Object[]{"success", true, null});

        }
        // Reloading after the save makes the page show what the settings object now holds, not the
        // request values.
        initializeForm();

        // On every call this sets the package logger to the level of the stored debug-log setting.
        org.apache.log4j.Logger packageLogger = org.apache.log4j.Logger.getLogger("com.lanvirio.rest.auth");
        // Sets DEBUG when the stored flag is true and INFO otherwise. Under log4j's hierarchy,
        // loggers below this package prefix that have no level of their own follow it.
        packageLogger.setLevel(settings.getEnableDebugLogs() ? Level.DEBUG : Level.INFO);
        return SUCCESS;
    }

    /**
     * Overwrites every form field from the settings object, including the secret, the base URL and
     * the datacenter flag, and discards request-bound values.
     */
    private void initializeForm() {
        LOGGER.debug("Inside initialise form");
        this.isDatacenter = settings.isDatacenter();
        this.oauthProvider = settings.getOAuthProvider();
        this.keycloakHost = settings.getKeycloakHost();
        this.keycloakRealm = settings.getKeycloakRealm();
        this.salesforceDomain = settings.getSalesforceDomain();
        this.oktaDomainName = settings.getOktaDomainName();
        this.awsCognitoDomainName = settings.getAwsCognitoDomainName();
        this.usernameAttribute = settings.getUsernameAttribute();
        this.introspectionEndpoint = settings.getIntrospectionEndpoint();
        LOGGER.debug("introspection Endpoint = " + this.getIntrospectionEndpoint());
        this.azureAdTenantID = settings.getAzureADTenantID();
        this.enableDebugLogs = settings.getEnableDebugLogs();
        this.hideSensitiveInformation = settings.getHideSensitiveInformation();
        this.clientID = settings.getClientId();
        this.clientSecret = settings.getClientSecret();
        this.scope = settings.getScope();
        this.state = settings.getState();
        this.baseUrl = settings.getBaseUrl();
        this.authEndpointForCustomProvider = settings.getAuthUrlForOAuthToken();
        this.tokenEndpointForCustomProvider = settings.getTokenUrlForOAuthToken();
        this.oauthType = settings.getOauthTokenType();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Boolean getEnableDebugLogs() {
        return enableDebugLogs;
    }

    public void setEnableDebugLogs(Boolean enableDebugLogs) {
        this.enableDebugLogs = enableDebugLogs;
    }

    public MoRESTAuthSettings getSettings() {
        return settings;
    }

    public void setSettings(MoRESTAuthSettings settings) {
        this.settings = settings;
    }

    public String getOauthProvider() {
        return oauthProvider;
    }

    public void setOauthProvider(String oauthProvider) {
        this.oauthProvider = oauthProvider;
    }

    /**
     * Builds a new list from every Providers constant's name on each call and sorts it in natural
     * String order, which is case-sensitive, so "b" sorts after "Z". The oauthProviders field and
     * its setter have no effect on this result.
     */
    public List<String> getOauthProviders() {
        List<String> oauthProviders = new ArrayList<String>();
        for (Providers provider: Providers.values()){
            oauthProviders.add(provider.getName());
        }

        Collections.sort(oauthProviders);
        return oauthProviders;
    }

    public String getAwsCognitoDomainName() {
        return awsCognitoDomainName;
    }

    public void setAwsCognitoDomainName(String awsCognitoDomainName) {
        this.awsCognitoDomainName = awsCognitoDomainName;
    }

    public String getOktaDomainName() {
        return oktaDomainName;
    }

    public void setOktaDomainName(String oktaDomainName) {
        this.oktaDomainName = oktaDomainName;
    }

    public void setOauthProviders(List<String> oauthProviders) {
        this.oauthProviders = oauthProviders;
    }

    public String getKeycloakHost() {
        return keycloakHost;
    }


    public MoRESTPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoRESTPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public void setKeycloakHost(String keycloakHost) {
        this.keycloakHost = keycloakHost;
    }

    public String getKeycloakRealm() {
        return keycloakRealm;
    }


    public void setKeycloakRealm(String keycloakRealm) {
        this.keycloakRealm = keycloakRealm;
    }

    public String getSalesforceDomain() {
        return salesforceDomain;
    }

    public void setSalesforceDomain(String salesforceDomain) {
        this.salesforceDomain = salesforceDomain;
    }


    public Boolean getProviderSubmitted() {
        return providerSubmitted;
    }

    public void setProviderSubmitted(Boolean providerSubmitted) {
        this.providerSubmitted = providerSubmitted;
    }

    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    public void setUsernameAttribute(String usernameAttribute) {
        this.usernameAttribute = usernameAttribute;
    }

    public String getIntrospectionEndpoint() {
        return introspectionEndpoint;
    }

    public void setIntrospectionEndpoint(String introspectionEndpoint) {
        this.introspectionEndpoint = introspectionEndpoint;
    }

    /**
     * Returns the localised text of a fixed key on each call; the platform field is never read.
     */
    public String getPlatform() {
        return this.i18nHelper.getText("my.plugin.platform");
    }

    public String getAzureAdTenantID() {
        return azureAdTenantID;
    }

    public void setAzureAdTenantID(String azureAdTenantID) {
        this.azureAdTenantID = azureAdTenantID;
    }

    public Boolean getHideSensitiveInformation() {
        return hideSensitiveInformation;
    }

    public void setHideSensitiveInformation(Boolean hideSensitiveInformation) {
        this.hideSensitiveInformation = hideSensitiveInformation;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAuthEndpointForCustomProvider() {
        return authEndpointForCustomProvider;
    }

    public void setAuthEndpointForCustomProvider(String authEndpointForCustomProvider) {
        this.authEndpointForCustomProvider = authEndpointForCustomProvider;
    }

    public String getTokenEndpointForCustomProvider() {
        return tokenEndpointForCustomProvider;
    }

    public void setTokenEndpointForCustomProvider(String tokenEndpointForCustomProvider) {
        this.tokenEndpointForCustomProvider = tokenEndpointForCustomProvider;
    }

    public String getOauthType() {
        return oauthType;
    }

    public void setOauthType(String oauthType) {
        this.oauthType = oauthType;
    }

    /**
     * Exposes the value copied from settings.isDatacenter() in initializeForm(); before that runs
     * it is false.
     */
    public boolean getIsDatacenter() {
        return isDatacenter;
    }

    public void setIsDatacenter(boolean datacenter) {
        isDatacenter = datacenter;
    }
}
