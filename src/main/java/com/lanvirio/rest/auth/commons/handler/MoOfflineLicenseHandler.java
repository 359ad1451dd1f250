/*
 * Reads and writes the offline licence values in the global plugin settings, and asks the licence
 * manager to verify the stored key against this server's id. The settings object is created once
 * in the constructor and shared by every getter and setter. Values are stored as text, so booleans
 * and the user tier are written as strings and read back with defaults. The expiry date stays text
 * until getDaysLeftToExpire turns it into a day count.
 */
package com.lanvirio.rest.auth.commons.handler;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.lanvirio.license.MoLicenseDetails;
import com.lanvirio.license.MoLicenseManager;
import com.lanvirio.license.constants.MoPluginKey;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The offline licence: the stored key is checked by the licence library for this server, and the
 * details of the last accepted licence are kept in the plugin settings.
 */
public class MoOfflineLicenseHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoOfflineLicenseHandler.class);

    private PluginSettings pluginSettings;
    private LicenseHandler licenseHandler;
    private MoLicenseManager moLicenseManager;

    public MoOfflineLicenseHandler(PluginSettingsFactory pluginSettingsFactory, LicenseHandler licenseHandler,
                                   MoLicenseManager moLicenseManager) {
        // Global settings: every key below is read and written in this one store, not a
        // per-project one.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.licenseHandler = licenseHandler;
        this.moLicenseManager = moLicenseManager;
    }

    /**
     * The details of the stored licence key for this server, or null when the licence library
     * refuses it.
     */
    public MoLicenseDetails offlineLicenseDetails() {
        // A key that was never saved reaches the manager as "", since getOfflineLicenseKey turns a
        // missing or blank setting into an empty string.
        return moLicenseManager.verifyAndFetchDetails(getOfflineLicenseKey(), licenseHandler.getServerId(), MoPluginKey.CONFLUENCE_REST);
    }

    /**
     * Days from today to the date part of an expiry like "2030-01-31 00:00:00": 0 on the expiry
     * day, negative after it. A blank or unreadable date counts as past (-1).
     */
    public int getDaysLeftToExpire(String licenseExpiryDate) {
        try {
            // Only the text before the first space is parsed, so a date followed by a time keeps
            // just its date part, which LocalDate.parse reads as ISO yyyy-MM-dd. A null or blank
            // value trims to "" and fails to parse.
            LocalDate expiryDate = LocalDate.parse(StringUtils.substringBefore(StringUtils.trimToEmpty(licenseExpiryDate), " "));
            // An expiry two days ahead gives 2, the expiry day itself gives 0, and the day after
            // gives -1, the same value an unreadable date yields.
            return (int) ChronoUnit.DAYS.between(LocalDate.now(), expiryDate);
        } catch (DateTimeParseException e) {
            LOGGER.error("Could not read the licence expiry date: " + licenseExpiryDate);
            return -1;
        }
    }

    public Boolean getIsValidLicenseFileConfigured() {
        // A missing setting is null, and BooleanUtils.toBoolean(null) is false. Only text such as
        // "true", "yes" or "on" in any case reads as true.
        return BooleanUtils.toBoolean((String) pluginSettings
                .get(MoPluginConstants.SettingsConstants.MO_VALID_OFFLINE_LICENSE_CONFIGURED.getKey()));
    }

    public void setIsValidLicenseFileConfigured(Boolean isValidLicenseFileConfigured) {
        // Null maps to "false" too, so the stored value is always exactly "true" or "false".
        pluginSettings.put(MoPluginConstants.SettingsConstants.MO_VALID_OFFLINE_LICENSE_CONFIGURED.getKey(),
                BooleanUtils.toString(isValidLicenseFileConfigured, "true", "false", "false"));
    }

    public void setMOCustomerToken(String customerToken) {
        // A null or whitespace-only token is stored as "" rather than removing the setting.
        pluginSettings.put(MoPluginConstants.SettingsConstants.MO_CUSTOMER_TOKEN.getKey(),
                StringUtils.defaultIfBlank(customerToken, ""));
    }

    public void setMOLicensedUserTier(int userTier) {
        pluginSettings.put(MoPluginConstants.SettingsConstants.MO_OFFLINE_LICENSE_USER_TIER.getKey(),
                String.valueOf(userTier));
    }

    public String getMOLicenseExpiryDate() {
        // A missing or blank setting reads as "", which getDaysLeftToExpire turns into -1, the
        // same as an expired licence.
        return StringUtils.defaultIfBlank((String) pluginSettings
                .get(MoPluginConstants.SettingsConstants.MO_OFFLINE_LICENSE_EXPIRY_DATE.getKey()), "");
    }

    public void setMOLicenseExpiryDate(String licenseExpiryDate) {
        pluginSettings.put(MoPluginConstants.SettingsConstants.MO_OFFLINE_LICENSE_EXPIRY_DATE.getKey(),
                StringUtils.defaultIfBlank(licenseExpiryDate, ""));
    }

    public String getOfflineLicenseKey() {
        return StringUtils.defaultIfBlank((String) pluginSettings
                .get(MoPluginConstants.SettingsConstants.MO_OFFLINE_LICENSE_KEY.getKey()), "");
    }
}
