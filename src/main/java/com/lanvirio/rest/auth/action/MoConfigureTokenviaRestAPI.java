/*
 * Serves a page about token configuration through the REST API. execute() fills in the localised
 * platform text, the global base URL and whether the current user is an administrator, then
 * returns SUCCESS. Any exception on that path is logged at debug level and turns the result into
 * ERROR.
 */
package com.lanvirio.rest.auth.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.spring.container.ContainerManager;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.util.PlatformUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoConfigureTokenviaRestAPI extends ConfluenceActionSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoConfigureTokenviaRestAPI.class);
    private MoRESTAuthSettings restAuthSettings;
    private final I18nResolver i18nResolver;
    private PlatformUtils platformUtils;
    private String platform;
    private UserManager userManager;
    private String baseUrl;
    /**
     * Null until execute() completes the admin lookup.
     */
    private Boolean isAdmin;

    public MoConfigureTokenviaRestAPI(MoRESTAuthSettings moRESTAuthSettings, I18nResolver i18nResolver, UserManager userManager) {
        this.restAuthSettings = moRESTAuthSettings;
        this.i18nResolver = i18nResolver;
        this.userManager = userManager;
    }

    @Override
    public String execute() {
        try {
            LOGGER.debug("MoConfigureTokenViaRestApi execute called");
            this.platform = i18nResolver.getText("my.plugin.platform");
            LOGGER.debug("platform is " + this.platform);
            // The getter below reads the global settings afresh each time, so this field only
            // holds a copy that the getter never returns.
            this.baseUrl = this.getBaseUrl();
            // If getRemoteUser() yields null, reading its user key throws, and the catch below
            // turns that into ERROR.
            this.isAdmin = isAdministrator();
            return SUCCESS;
        } catch (Exception e) {
            LOGGER.debug("An exception occured" + e.getMessage());
            return ERROR;
        }
    }

    public Boolean getIsAdmin(){
        return this.isAdmin;
    }

    public void setIsAdmin(Boolean admin){
        this.isAdmin = admin;
    }

    private boolean isAdministrator() {
        UserProfile userProfile = userManager.getRemoteUser();
        return userManager.isAdmin(userProfile.getUserKey());
    }

    public String getBaseUrl() {
        // The settings manager is looked up by component name on every call rather than injected.
        SettingsManager settingsManager = (SettingsManager)ContainerManager.getComponent("settingsManager");
        Settings settings = settingsManager.getGlobalSettings();
        return settings.getBaseUrl();
    }

    /**
     * Null until execute() has set it.
     */
    public String getPlatform(){
        return this.platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public PlatformUtils getPlatformUtils() {
        return platformUtils;
    }

    public void setPlatformUtils(PlatformUtils platformUtils) {
        this.platformUtils = platformUtils;
    }
}
