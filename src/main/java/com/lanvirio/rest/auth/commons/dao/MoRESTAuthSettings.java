/*
 * Stores and reads this plugin's configuration in one global PluginSettings store, and answers
 * licensing questions from the marketplace plugin license, the host product licenses and an
 * offline license handler. Most settings are single strings under keys from
 * MoPluginConstants.SettingsConstants. Strings are written with blank input turned into an empty
 * string and read back with blank turned into a default. Booleans are written as the text "true"
 * or "false" and parsed back, with a default when absent. URL maps, group lists, per-user API key
 * indexes and the salt map are stored as whole collections, so every change reads the stored
 * value, edits it and puts the whole value back. Audit log reads go to the database tracker
 * service rather than the settings store and are copied into AuditLog objects.
 */
package com.lanvirio.rest.auth.commons.dao;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.MultiProductLicenseDetails;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvirio.license.MoLicenseDetails;
import com.lanvirio.rest.auth.commons.MoAuditService;
import com.lanvirio.rest.auth.commons.MoAuditTrackerService;
import com.lanvirio.rest.auth.commons.dto.ApiKey;
import com.lanvirio.rest.auth.commons.dto.AuditLog;
import com.lanvirio.rest.auth.commons.entity.MoAuditTracker;
import com.lanvirio.rest.auth.commons.handler.MoOfflineLicenseHandler;
import com.lanvirio.rest.auth.commons.handler.UtilDecisionHandler;
import com.lanvirio.rest.auth.commons.util.MoHashUtils;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants;
import com.lanvirio.rest.auth.commons.util.PlatformUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoRESTAuthSettings {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoRESTAuthSettings.class);

	private PluginSettingsFactory pluginSettingsFactory;
	/**
	 * Global settings store obtained once in the constructor; every getter and setter here reads
	 * or writes it, and values come back as the raw stored objects, so readers cast them to
	 * String, List or Map.
	 */
	private PluginSettings pluginSettings;
	private PluginLicenseManager pluginLicenseManager;
	/**
	 * Supplies the offline license details, the day count to expiry and the valid-file flag; the
	 * license checks consult it when no marketplace license is defined.
	 */
	private MoOfflineLicenseHandler moOfflineLicenseHandler;
	/**
	 * Source of the host product licenses; only the first one it returns decides isDatacenter.
	 */
	private LicenseHandler licenseHandler;
	private CrowdService crowdService;

	private MoAuditService auditService;

	/**
	 * Database-backed audit tracker that both audit log readers below query instead of the
	 * settings store.
	 */
	private MoAuditTrackerService moAuditTrackerService;
	/**
	 * Resolves the platform text that getBaseUrl uses to choose its PlatformUtils.
	 */
	private final I18nResolver i18nResolver;

	public MoRESTAuthSettings(PluginSettingsFactory pluginSettingsFactory, PluginLicenseManager pluginLicenseManager,
			MoOfflineLicenseHandler moOfflineLicenseHandler, LicenseHandler licenseHandler,
			CrowdService crowdService, MoAuditService auditService,
							  I18nResolver i18nResolver, MoAuditTrackerService moAuditTrackerService) {
		// Only the global settings object is kept from the factory; the factory parameter itself
		// is not assigned to the field of the same name.
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
		this.pluginLicenseManager = pluginLicenseManager;
		this.moOfflineLicenseHandler = moOfflineLicenseHandler;
		this.licenseHandler = licenseHandler;
		this.crowdService = crowdService;
		this.auditService = auditService;
		this.i18nResolver = i18nResolver;
		this.moAuditTrackerService = moAuditTrackerService;
	}

	/**
	 * Looks only at the first license in the collection's iteration order and returns its data
	 * center flag, so with several licenses the order decides the answer. Example: a single non
	 * data center license gives false.
	 */
	public boolean isDatacenter() {
		Collection<MultiProductLicenseDetails> allProductLicenses = licenseHandler.getAllProductLicenses();
		LOGGER.debug("\n\nis Datacenter :- ");

		Iterator iterator = allProductLicenses.iterator();
		if(iterator.hasNext()) {
			MultiProductLicenseDetails productLicenseDetails = (MultiProductLicenseDetails) iterator.next();
			LOGGER.debug("\nprod" + productLicenseDetails.toString()+"\n\n");
			return productLicenseDetails.isDataCenter();
		}

		// Reached only when the handler returned an empty collection, in which case the product is
		// treated as data center.
		return true;

	}

	/**
	 * A valid offline license returns 1 without consulting the marketplace license. Otherwise the
	 * edition number of the defined marketplace license is returned, 0 when no license is defined,
	 * and -1 when any step of reading it throws.
	 */
	public int getMaxUsers() {
		if (isOfflineLicenseValid()) {
			return 1;
		} else {
			int t = 0;
			try {
				// The license is fetched again for the edition read, so the defined check and the
				// read are two separate lookups.
				if (pluginLicenseManager.getLicense().isDefined()) {
					t = pluginLicenseManager.getLicense().get().getEdition().get();
				}
				return t;
			} catch (Exception e) {
				return -1;
			}
		}
	}

	/**
	 * Decides in order: a defined marketplace license gives true; otherwise a data center product
	 * gives false without looking further; otherwise the result is true exactly when the offline
	 * handler returns license details, whether or not those have expired. Any exception thrown
	 * along the way gives false.
	 */
	public boolean isLicenseDefined() {
		try {
			if(pluginLicenseManager.getLicense().isDefined()) return true;
			else {
				if(isDatacenter()) return false;
				else {
					// Only the presence of the details matters here; expiry is checked by
					// isOfflineLicenseValid.
					if(moOfflineLicenseHandler.offlineLicenseDetails()!=null) return Boolean.TRUE;
					else return Boolean.FALSE;
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Expects offline license details to exist, since it reads the expiry date without first
	 * testing them; isOfflineLicenseValid is the variant that handles their absence. A negative
	 * day count means expired, and 0 days left still counts as not expired.
	 */
	public boolean isOfflineLicenseExpired() {
		MoLicenseDetails moLicenseDetails = moOfflineLicenseHandler.offlineLicenseDetails();
		String licenseExpiryDate = moLicenseDetails.getExpiryDate();
		
		if(moOfflineLicenseHandler.getDaysLeftToExpire(licenseExpiryDate)<0) {
			LOGGER.error("License has expired");
			return true;
		}
		return false;
	}

	/**
	 * A defined marketplace license must both report valid and carry no error. Without one, off
	 * data center the offline license decides, and on data center the result is false. Example: a
	 * defined license whose error option is set gives false even though isValid returns true.
	 */
	public Boolean isLicenseValid() {
		LOGGER.debug(" in license validation ");
		if (pluginLicenseManager.getLicense().isDefined()) {
			// Both conditions use fresh lookups of the license rather than one stored reference.
			if (pluginLicenseManager.getLicense().get().isValid()
					&& !pluginLicenseManager.getLicense().get().getError().isDefined()) {
				return Boolean.TRUE;

			} else {
				LOGGER.error("Invalid License");
				return Boolean.FALSE;
			}
		} else {
			// The offline license is considered only when the product is not data center, matching
			// isLicenseDefined.
			if(!isDatacenter()) {
				if (isOfflineLicenseValid()) {
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
			else {
				LOGGER.debug("License is not defined");
				return Boolean.FALSE;
			}
		}

	}

	/**
	 * Valid means details exist and the handler reports zero or more days left before their expiry
	 * date. Example: -1 days left gives false, 0 gives true.
	 */
	public Boolean isOfflineLicenseValid() {
		MoLicenseDetails moLicenseDetails = moOfflineLicenseHandler.offlineLicenseDetails();
		if(moLicenseDetails==null) {
			// Missing details also clear the handler's valid-file flag as a side effect before
			// false is returned.
			moOfflineLicenseHandler.setIsValidLicenseFileConfigured(false);
			LOGGER.error("Unable to fetch License Details Object");
			return false;
		}

		String licenseExpiryDate = moLicenseDetails.getExpiryDate();
		
		// The expiry date is passed as the stored string; turning it into a day count is left to
		// the handler.
		if(moOfflineLicenseHandler.getDaysLeftToExpire(licenseExpiryDate)<0) {
			LOGGER.error("License has expired");
			return false;
		}
		
		return true;
	}

	/**
	 * Returns an empty string, never null, when nothing or only whitespace is stored; the other
	 * string getters follow the same pattern, some with a non-empty default.
	 */
	public String getPublicKey() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.PUBLIC_KEY.getKey()), "");
	}

	/**
	 * Null or blank input is stored as an empty string and surrounding whitespace is trimmed; most
	 * of the other string setters store the value without trimming.
	 */
	public void setPublicKey(String publicKey) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.PUBLIC_KEY.getKey(),
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(publicKey, "")));
	}

	public String getOAuthProvider() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.OAUTH_PROVIDER.getKey()), "");
	}

	/**
	 * Stored without trimming, so leading or trailing spaces in the provider value are kept.
	 */
	public void setOAuthProvider(String oAuthProvider) {

		pluginSettings.put(MoPluginConstants.SettingsConstants.OAUTH_PROVIDER.getKey(),
				StringUtils.defaultIfBlank(oAuthProvider, ""));
	}

	/**
	 * Adds one URL to the stored map under a fresh random UUID key, skipping it when the same URL
	 * is already a value, then writes the whole map back. Example: adding a URL that is already
	 * present leaves the map content unchanged but still rewrites it.
	 */
	public void setPublicApiUrls(String publicApiUrl) {
		Map<String, String> apiUrls = new HashMap<>();
		if (getPublicApiUrls() != null) {
			apiUrls = getPublicApiUrls();
		}
		// A new UUID is drawn even when the URL turns out to be a duplicate and is not added.
		String id = UUID.randomUUID().toString();
		// Duplicate detection compares values only, since keys are random and never repeat a URL.
		if(!apiUrls.containsValue(publicApiUrl))
			apiUrls.put(id, publicApiUrl);
		pluginSettings.put(MoPluginConstants.SettingsConstants.PUBLIC_APIS.getKey(), apiUrls);
	}

	/**
	 * Returns only the URL values, in the map's iteration order; a missing map gives an empty list
	 * rather than null.
	 */
	public List<String> getPublicApiUrlsAsList() {
		Map<String, String> apiUrls = getPublicApiUrls();
		List<String> apiUrlsList = new ArrayList<>();
		if (apiUrls != null) {
			for (Map.Entry<String, String> entry : apiUrls.entrySet()) {
				apiUrlsList.add(entry.getValue());
			}
		}
		return apiUrlsList;
	}

	/**
	 * Same conversion as getPublicApiUrlsAsList, applied to the bypass map.
	 */
	public List<String> getByPassApiUrlsAsList() {
		Map<String, String> bypassUrls = getBypassApiUrls();
		List<String> bypassUrlsList = new ArrayList<>();
		if (bypassUrls != null) {
			for (Map.Entry<String, String> entry : bypassUrls.entrySet()) {
				bypassUrlsList.add(entry.getValue());
			}
		}
		return bypassUrlsList;
	}

	/**
	 * Returns null until the first URL has been stored, which setPublicApiUrls and
	 * getPublicApiUrlsAsList test for.
	 */
	public Map<String, String> getPublicApiUrls() {
		return (Map<String, String>) pluginSettings
				.get(MoPluginConstants.SettingsConstants.PUBLIC_APIS.getKey());
	}

	/**
	 * Mirrors setPublicApiUrls for the bypass list, kept under its own settings key, so the same
	 * URL can appear in both lists independently.
	 */
	public void setByPassApiUrl(String byPassApiUrl) {

		Map<String, String> bypassapiurls = new HashMap<>();
		if (getBypassApiUrls() != null) {

			bypassapiurls = getBypassApiUrls();
		}

		String id = UUID.randomUUID().toString();
		if(!bypassapiurls.containsValue(byPassApiUrl))
			bypassapiurls.put(id, byPassApiUrl);
		pluginSettings.put(MoPluginConstants.SettingsConstants.BYPASS_APIS.getKey(), bypassapiurls);
	}

	/**
	 * Null until the first bypass URL is stored.
	 */
	public Map<String, String> getBypassApiUrls() {

		return (Map<String, String>) pluginSettings
				.get(MoPluginConstants.SettingsConstants.BYPASS_APIS.getKey());
	}

	/**
	 * Scans every entry and keeps the key of the last one whose value equals the given URL;
	 * entries added through setPublicApiUrls never repeat a value, so there is then at most one
	 * match. Expects the map to exist, meaning at least one URL was added before. The lookup
	 * matches by exact string equality, so a URL differing only in case or a trailing slash is not
	 * found.
	 */
	public void deleteApiUrl(String apiUrl) {

		Map<String, String> apiUrls = getPublicApiUrls();

		String key = "";
		for (Map.Entry<String, String> entry : apiUrls.entrySet()) {
			if (apiUrl.equals(entry.getValue())) {
				key = entry.getKey();
			}
		}
		// An empty key works as the not-found marker because stored keys are UUID strings, which
		// are never empty; no write happens in that case.
		if (key.isEmpty()) {
			LOGGER.debug("no such value found");
			return;
		}
		apiUrls.remove(key);
		// Writing the edited map back under the same key is what persists the removal.
		pluginSettings.put(MoPluginConstants.SettingsConstants.PUBLIC_APIS.getKey(), apiUrls);

	}

	/**
	 * Same lookup and removal as deleteApiUrl, applied to the bypass map.
	 */
	public void deleteByPassUrl(String bypassUrl) {
		Map<String, String> bypassUrls = getBypassApiUrls();
		String key = "";
		for (Map.Entry<String, String> entry : bypassUrls.entrySet()) {
			if (bypassUrl.equals(entry.getValue())) {
				key = entry.getKey();
			}
		}
		if (key.isEmpty()) {
			LOGGER.debug("no such value found");
			return;
		}
		bypassUrls.remove(key);
		pluginSettings.put(MoPluginConstants.SettingsConstants.BYPASS_APIS.getKey(), bypassUrls);
	}

	/**
	 * Empty string when no offline license key has been saved.
	 */
	public String getOfflineLicenseKey() {
		return StringUtils.defaultIfBlank((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.MO_OFFLINE_LICENSE_KEY.getKey()), "");
	}

	public void setOfflineLicenseKey(String licenseKey) {

		pluginSettings.put(MoPluginConstants.SettingsConstants.MO_OFFLINE_LICENSE_KEY.getKey(),
				StringUtils.defaultIfBlank(licenseKey, ""));
	}

	/**
	 * toBoolean returns a primitive, so a missing value is already false before the null default
	 * applies; only true-like text such as "true", "yes", "on", "y" or "t", ignoring case, reads
	 * as true.
	 */
	public Boolean getDisableLicenseExpiringWarning() {

		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils
				.toBoolean((String) pluginSettings
						.get(MoPluginConstants.SettingsConstants.DISABLE_LICENSE_EXPIRING_WARNING
						.getKey())),
				false);
	}

	/**
	 * A null argument is written as "false", so after any call the flag has a stored string.
	 */
	public void setDisableLicenseExpiringWarning(Boolean disableLicenseExpiringWaring) {

		pluginSettings.put(
				MoPluginConstants.SettingsConstants.DISABLE_LICENSE_EXPIRING_WARNING
				.getKey(),
				BooleanUtils.toString(disableLicenseExpiringWaring,
										"true",
										"false",
										"false"));
	}

	/**
	 * Same parsing as the expiring-warning flag: missing or unrecognised text reads as false.
	 */
	public Boolean getDisableLicenseExpiredWarning() {

		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils
				.toBoolean((String) pluginSettings
						.get(MoPluginConstants.SettingsConstants.DISABLE_LICENSE_EXPIRED_WARNING
						.getKey())),
				false);
	}

	/**
	 * Null is stored as "false", like the other warning flag.
	 */
	public void setDisableLicenseExpiredWarning(Boolean disableLicenseExpiredWarning) {

		pluginSettings.put(
				MoPluginConstants.SettingsConstants.DISABLE_LICENSE_EXPIRED_WARNING
				.getKey(),
				BooleanUtils.toString(disableLicenseExpiredWarning,
										"true",
										"false",
										"false"));
	}

	/**
	 * Stored untrimmed with blank input replaced by an empty string; getKeycloakHost reads it back
	 * with the same blank-to-empty rule.
	 */
	public void setKeycloakHost(String keycloakHost) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.KEYCLOAK_HOST.getKey(),
				StringUtils.defaultIfBlank(keycloakHost, ""));
	}

	/**
	 * Null is stored as "false", so the pop-up stays enabled unless true is passed explicitly.
	 */
	public void setDisablePopUp(Boolean disablePopUp) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.DISABLE_POPUP.getKey(),
				BooleanUtils.toString(disablePopUp,
										"true",
										"false",
										"false"));
	}

	/**
	 * Missing or unrecognised text reads as false.
	 */
	public Boolean getDisablePopUp() {
		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils
				.toBoolean((String) pluginSettings.get(MoPluginConstants.SettingsConstants.DISABLE_POPUP.getKey())),
				false);
	}

	public String getKeycloakHost() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.KEYCLOAK_HOST.getKey()), "");
	}

	public void setKeycloakRealm(String keycloakRealm) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.KEYCLOAK_REALM.getKey(),
				StringUtils.defaultIfBlank(keycloakRealm, ""));
	}

	public String getKeycloakRealm() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.KEYCLOAK_REALM.getKey()), "");
	}

	public void setSalesforceDomain(String salesforceDomain) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.SALESFORCE_DOMAIN.getKey(),
				StringUtils.defaultIfBlank(salesforceDomain, ""));
	}

	public String getSalesforceDomain() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.SALESFORCE_DOMAIN.getKey()), "");
	}

	/**
	 * Trimmed like the public key, so a domain pasted with surrounding spaces is stored without
	 * them.
	 */
	public void setAwsCognitoDomainName(String domainName) {

		pluginSettings.put(MoPluginConstants.SettingsConstants.AWS_COGNITO_DOMAIN_NAME.getKey(),
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(domainName, "")));
	}

	public void setOktaDomainName(String domainName) {

		pluginSettings.put(MoPluginConstants.SettingsConstants.OKTA_DOMAIN_NAME.getKey(),
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(domainName, "")));
	}

	/**
	 * trimToEmpty alone turns null into an empty string, and whitespace-only input also becomes
	 * empty.
	 */
	public void setAzureADTenantID(String azureAdTenantID) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.AZURE_TENANT_ID.getKey(),
				StringUtils.trimToEmpty(azureAdTenantID));
	}

	/**
	 * The authorization and token URLs below are stored untrimmed and read back as empty strings
	 * when unset.
	 */
	public void setAuthUrlForOAuthToken(String url) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.AUTH_URL.getKey(),
				StringUtils.defaultIfBlank(url, ""));
	}

	public String getAuthUrlForOAuthToken() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.AUTH_URL.getKey()), "");
	}

	public void setTokenUrlForOAuthToken(String url) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.TOKEN_URL.getKey(),
				StringUtils.defaultIfBlank(url, ""));
	}

	public String getTokenUrlForOAuthToken() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.TOKEN_URL.getKey()), "");
	}

	public String getAzureADTenantID() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.AZURE_TENANT_ID.getKey()), "");
	}

	public String getAwsCognitoDomainName() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.AWS_COGNITO_DOMAIN_NAME.getKey()),
				"");
	}

	public String getOktaDomainName() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.OKTA_DOMAIN_NAME.getKey()), "");
	}

	/**
	 * Unlike the other boolean setters, a null argument is stored as "true", so authentication
	 * stays enabled when no choice is given.
	 */
	public void setEnableAuthentication(Boolean enableAuthentication) {

		pluginSettings.put(MoPluginConstants.SettingsConstants.ENABLE_AUTHENTICATION.getKey(),
				BooleanUtils.toString(enableAuthentication, "true", "false", "true"));
	}
	
	/**
	 * The platform name comes from an i18n text resource rather than the settings store;
	 * UtilDecisionHandler maps it to a PlatformUtils whose base URL is returned, so the result
	 * depends on which host the plugin runs in.
	 */
	public String getBaseUrl() {
		String platform = i18nResolver.getText("my.plugin.platform");
		PlatformUtils platformUtils = UtilDecisionHandler.getPlatFormUtils(platform);
		return platformUtils.getBaseUrl();
	}

	/**
	 * Uses toBooleanObject, which yields null for missing or unrecognised text, so both fall back
	 * to true; only a false-like value such as "false" disables. Example: a stored "maybe" reads
	 * as true here, whereas the toBoolean-based getters would read it as false.
	 */
	public Boolean getEnableAuthentication() {
		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.ENABLE_AUTHENTICATION.getKey())), Boolean.TRUE);
	}

	public void setDisableBasicAuthentication(Boolean disableBasicAuthentication) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.DISABLE_BASIC_AUTHENTICATION.getKey(),
				BooleanUtils.toString(disableBasicAuthentication, "true", "false", "false"));
	}

	/**
	 * Missing or unrecognised text reads as false, leaving basic authentication allowed by
	 * default.
	 */
	public Boolean getDisableBasicAuthentication() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) pluginSettings
						.get(MoPluginConstants.SettingsConstants.DISABLE_BASIC_AUTHENTICATION.getKey())),
				Boolean.FALSE);
	}

	/**
	 * Reads its own key with the same parsing; absent or unrecognised text gives false.
	 */
	public Boolean getDisableJiraAuthentication() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) pluginSettings
						.get(MoPluginConstants.SettingsConstants.DISABLE_JIRA_AUTHENTICATION.getKey())),
				Boolean.FALSE);
	}

	/**
	 * Null is stored as "false", so personal access tokens are off unless true is passed.
	 */
	public void setAllowPATTokens(Boolean allowPATTokens) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.ALLOW_PAT_TOKENS.getKey(),
				BooleanUtils.toString(allowPATTokens, "true", "false", "false"));
	}

	public Boolean getAllowPATTokens() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) pluginSettings
						.get(MoPluginConstants.SettingsConstants.ALLOW_PAT_TOKENS.getKey())),
				Boolean.FALSE);
	}

	/**
	 * Returns the list kept in plugin settings, or a new empty list when none exists, so callers
	 * never receive null.
	 */
	public List<String> getAuditLogsList() {

		Object auditLogsList = pluginSettings.get(MoPluginConstants.SettingsConstants.AUDIT_LOGS.getKey());
		if (auditLogsList != null) {
			return (List<String>) auditLogsList;
		} else {
			return new ArrayList<String>();
		}
	}

	/**
	 * Reads every tracker row from the database service and copies six fields into AuditLog
	 * objects, in the order the service returns them.
	 */
	public List<AuditLog> getAuditLogsListAfterMigration() throws ParseException {
		List<AuditLog> auditLogs = new ArrayList<AuditLog>();
		List<MoAuditTracker> auditLogsList = moAuditTrackerService.all();
		// The service call sits outside the try, so a failure fetching rows propagates, while a
		// failure during mapping is logged and the entries mapped so far are returned.
		try {
			for (MoAuditTracker auditEntry : auditLogsList) {
				AuditLog auditLog = new AuditLog();
				auditLog.setUsername(auditEntry.getUserName());
				auditLog.setRequestType(auditEntry.getRequestType());
				auditLog.setApiUrl(auditEntry.getRequestUrl());
				auditLog.setStatus(auditEntry.getStatus());
				auditLog.setIpAddress(auditEntry.getIpAddress());
				auditLog.setDate(auditEntry.getDateAndTime());
				auditLogs.add(auditLog);
			}
		} catch (Exception e) {
			// Only the exception message is logged, not the stack trace.
			LOGGER.error("An Exception occurred while fetching the Audit Logs from the db"+ e.getMessage());
		}

		return auditLogs;
	}
	/**
	 * The page number and limit are passed straight through to the tracker service. As above, a failure
	 * while mapping returns the partial list instead of throwing.
	 */
	public List<AuditLog> getPaginatedAuditLogs(Date date, Integer pageNumber, Integer limit) throws Exception {
		// A fresh list is built per call, so partial results from a failed mapping never leak
		// between calls.
		List<AuditLog> auditLogs = new ArrayList<>();
		// The tracker service takes the limit before the page number, the reverse of this method's
		// parameter order, so the arguments are swapped here on purpose to match it.
		List<MoAuditTracker> auditLogsList = moAuditTrackerService.getPaginatedLogs(date, limit, pageNumber);
		try {
			for (MoAuditTracker auditEntry : auditLogsList) {
				AuditLog auditLog = new AuditLog();
				auditLog.setUsername(auditEntry.getUserName());
				auditLog.setRequestType(auditEntry.getRequestType());
				auditLog.setApiUrl(auditEntry.getRequestUrl());
				auditLog.setStatus(auditEntry.getStatus());
				auditLog.setIpAddress(auditEntry.getIpAddress());
				auditLog.setDate(auditEntry.getDateAndTime());
				auditLogs.add(auditLog);
			}
		} catch (Exception e) {
			LOGGER.error("An Exception occurred while fetching the Audit Logs"+ e.getMessage());
			return auditLogs;
		}
		return auditLogs;
	}

	/**
	 * Replaces the whole stored list; getAuditLogsList reads it back under the same key.
	 */
	public void setAuditLogsList(List<String> auditLogsList) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.AUDIT_LOGS.getKey(), auditLogsList);
	}

	/**
	 * Blank input becomes an empty string, which getIntrospectionEndpoint also returns when unset.
	 */
	public void setIntrospectionEndpoint(String introspectionEndpoint) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.INTROSPECTION_ENDPOINT.getKey(),
				StringUtils.defaultIfBlank(introspectionEndpoint, ""));
	}

	public String getIntrospectionEndpoint() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.INTROSPECTION_ENDPOINT.getKey()),
				"");
	}

	/**
	 * Name of the attribute holding the username; stored untrimmed and read back as empty when
	 * unset.
	 */
	public void setUsernameAttribute(String usernameAttribute) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.USERNAME_ATTRIBUTE.getKey(),
				StringUtils.defaultIfBlank(usernameAttribute, ""));
	}

	public String getUsernameAttribute() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.USERNAME_ATTRIBUTE.getKey()), "");
	}

	/**
	 * The client-credential settings from here on each use their own keys, separate from the
	 * general OAuth and JWT keys, and follow the blank-to-empty pattern.
	 */
	public void setClientCredProviderName(String clientCredProviderName) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.CLIENT_CRED_PROVIDER_NAME.getKey(),
				StringUtils.defaultIfBlank(clientCredProviderName, ""));
	}

	public String getClientCredProviderName() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.CLIENT_CRED_PROVIDER_NAME.getKey()),
				"");
	}

	/**
	 * Kept apart from the general introspection endpoint, so the two can point to different
	 * addresses.
	 */
	public void setClientCredIntrospectionEndpoint(String clientCredIntrospectionEndpoint) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.CLIENT_CRED_INTROSPECTION_ENDPOINT.getKey(),
				StringUtils.defaultIfBlank(clientCredIntrospectionEndpoint, ""));
	}

	public String getClientCredIntrospectionEndpoint() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings
						.get(MoPluginConstants.SettingsConstants.CLIENT_CRED_INTROSPECTION_ENDPOINT.getKey()),
				"");
	}

	public void setClientCredRedirectUri(String clientCredRedirectUri) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.CLIENT_CRED_REDIRECT_URI.getKey(),
				StringUtils.defaultIfBlank(clientCredRedirectUri, ""));
	}

	public String getClientCredRedirectUri() {

		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.CLIENT_CRED_REDIRECT_URI.getKey()),
				"");
	}

	/**
	 * Client id for the client-credential flow; the same pattern applies to the secret and scope
	 * below.
	 */
	public void setClientCredClientId(String clientCredClientId) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.CLIENT_CRED_CLIENT_ID.getKey(),
				StringUtils.defaultIfBlank(clientCredClientId, ""));
	}

	public String getClientCredClientId() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.CLIENT_CRED_CLIENT_ID.getKey()), "");
	}

	public void setClientCredClientSecret(String clientCredClientSecret) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.CLIENT_CRED_CLIENT_SECRET.getKey(),
				StringUtils.defaultIfBlank(clientCredClientSecret, ""));
	}

	public String getClientCredClientSecret() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.CLIENT_CRED_CLIENT_SECRET.getKey()),
				"");
	}

	/**
	 * Writes CLIENT_CRED_SERVICE_ACC_USERNAME, which is a different key from the one
	 * getService_acc reads.
	 */
	public void setServiceAccountUsername(String serviceAccountUsername) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.CLIENT_CRED_SERVICE_ACC_USERNAME.getKey(),
				StringUtils.defaultIfBlank(serviceAccountUsername, ""));
	}

	/**
	 * Reads back the value written by setServiceAccountUsername, empty when unset.
	 */
	public String getServiceAccountUsername() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.CLIENT_CRED_SERVICE_ACC_USERNAME.getKey()),
				"");
	}

	public void setClientCredScope(String scope) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.CLIENT_CRED_SCOPE.getKey(),
				StringUtils.defaultIfBlank(scope, ""));
	}

	public String getClientCredScope() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.CLIENT_CRED_SCOPE.getKey()), "");
	}

	/**
	 * The JWT settings below use their own keys, separate from the general OAuth and
	 * client-credential values.
	 */
	public void setJwtProviderName(String providerName) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.JWT_PROVIDER_NAME.getKey(),
				StringUtils.defaultIfBlank(providerName, ""));
	}

	public String getJwtProviderName() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.JWT_PROVIDER_NAME.getKey()), "");
	}

	public void setJwtIntrospectionEndpoint(String introspectionEndpoint) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.JWT_INTROSPECTION_ENDPOINT.getKey(),
				StringUtils.defaultIfBlank(introspectionEndpoint, ""));
	}

	public String getJwtIntrospectionEndpoint() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.JWT_INTROSPECTION_ENDPOINT.getKey()),
				"");
	}

	/**
	 * Blank input becomes an empty string, which getJwtClientId also returns when unset.
	 */
	public void setJwtClientId(String clientId) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.JWT_CLIENT_ID.getKey(),
				StringUtils.defaultIfBlank(clientId, ""));
	}

	public String getJwtClientId() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.JWT_CLIENT_ID.getKey()), "");
	}

	/**
	 * Kept under its own key, so it does not share a value with setPublicKey.
	 */
	public void setJwtPublicKey(String publicKey) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.JWT_PUBLIC_KEY.getKey(),
				StringUtils.defaultIfBlank(publicKey, ""));
	}

	public String getJwtPublicKey() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.JWT_PUBLIC_KEY.getKey()), "");
	}

	public void setJwtUsername(String username) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.JWT_USERNAME.getKey(),
				StringUtils.defaultIfBlank(username, ""));
	}

	public String getJwtUsername() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.JWT_USERNAME.getKey()), "");
	}

	/**
	 * Token type is stored as free text; no check against known types happens here.
	 */
	public void setOauthTokenType(String type) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.OAUTH_TOKEN_TYPE.getKey(),
				StringUtils.defaultIfBlank(type, ""));
	}

	public String getOauthTokenType() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.OAUTH_TOKEN_TYPE.getKey()), "");
	}

	/**
	 * The Integer is turned into text before storing, so it must not be null; its text is never
	 * blank, so the empty default is never used.
	 */
	public void setPastDaysConfigured(Integer pastDaysConfigured) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.PAST_DAYS_CONFIGURED.getKey(),
				StringUtils.defaultIfBlank(pastDaysConfigured.toString(), ""));
	}
	
	/**
	 * Returns "5" while nothing is stored, as a string that callers must parse.
	 */
	public String getPastDaysConfigured() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.PAST_DAYS_CONFIGURED.getKey()), "5");
	}

	/**
	 * Same rule as setPastDaysConfigured: the argument must not be null.
	 */
	public void setNumberOfEntries(Integer numberOfEntries) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.NO_OF_ENTRIES_IN_AUDIT_LOGS.getKey(),
				StringUtils.defaultIfBlank(numberOfEntries.toString(), ""));
	}

	/**
	 * Returns "10000" while nothing is stored.
	 */
	public String getNumberOfEntries() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.NO_OF_ENTRIES_IN_AUDIT_LOGS.getKey()), "10000");
	}

	/**
	 * General OAuth client id, empty when unset; the secret, scope and state getters below behave
	 * the same way.
	 */
	public String getClientId() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.CLIENT_ID.getKey()), "");
	}

	public String getClientSecret() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.CLIENT_SECRET.getKey()), "");
	}

	public String getScope() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.SCOPE.getKey()), "");
	}

	public String getState() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.STATE.getKey()), "");
	}

	/**
	 * Blank input becomes an empty string, so clearing the field in a form also clears the stored
	 * value.
	 */
	public void setClientId(String clientId) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.CLIENT_ID.getKey(),
				StringUtils.defaultIfBlank(clientId, ""));
	}

	public void setClientSecret(String clientSecret) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.CLIENT_SECRET.getKey(),
				StringUtils.defaultIfBlank(clientSecret, ""));
	}

	public void setScope(String scope) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.SCOPE.getKey(),
				StringUtils.defaultIfBlank(scope, ""));
	}

	public void setState(String state) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.STATE.getKey(),
				StringUtils.defaultIfBlank(state, ""));
	}

	/**
	 * Each API key is stored as its own JSON entry whose name is the API_KEY prefix joined with
	 * the key's id, which must be non-null for the concat; getApiKey and deleteApiKey rebuild the
	 * same name.
	 */
	public void setApiKey(ApiKey apiKey) {
		// Dates are written with a full timestamp pattern including the zone offset, which
		// getApiKey tries first when reading.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
		String apiKeyJson = gson.toJson(apiKey);
		// Saving a key with an existing id overwrites the previous entry.
		pluginSettings.put(MoPluginConstants.SettingsConstants.API_KEY.getKey().concat(apiKey.getId()), apiKeyJson);
	}

	/**
	 * Blank or missing JSON gives null instead of an exception.
	 */
	public ApiKey getApiKey(String id) {
		String apiKeyJson = (String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.API_KEY.getKey().concat(id));
		if (StringUtils.isBlank(apiKeyJson)) {
			return null;
		} else {
			// Parsing first tries the timestamp pattern written by setApiKey; if that throws, the
			// catch below retries with a date-only pattern, and a failure of that second parse
			// propagates to the caller.
			try {
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
				return gson.fromJson(apiKeyJson, ApiKey.class);
			} catch (Exception e) {
				// fall back to the date-only format
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
				return gson.fromJson(apiKeyJson, ApiKey.class);
			}
		}
	}

	/**
	 * Per-user index map stored under the API_KEYS prefix joined with the username; its keys are
	 * API key ids, which resetSettings uses to find each individual key entry.
	 */
	public void setApiKeys(Map<String, String> apiKeys, String username) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.API_KEYS.getKey().concat(username), apiKeys);
	}

	/**
	 * Never returns null: a user without an index gets a fresh empty map, which is not stored
	 * until setApiKeys is called.
	 */
	public Map<String, String> getApiKeys(String username) {
		Map<String, String> apiKeys = (Map<String, String>) pluginSettings
				.get(MoPluginConstants.SettingsConstants.API_KEYS.getKey().concat(username));
		return (apiKeys != null) ? apiKeys : new HashMap<String, String>();
	}

	/**
	 * When no group is stored, the default group is looked up and also written back, so a read can
	 * change settings.
	 */
	public String getGroup() {
		String group = StringUtils
				.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SettingsConstants.GROUP.getKey()), "");
		// The value can only be empty here, not null, because defaultIfBlank already replaced
		// null.
		if (StringUtils.isBlank(group) || StringUtils.isEmpty(group)) {
			group = getDefaultGroupForInitialConfiguration();
			setGroup(group);
		}
		return group;
	}

	/**
	 * Null falls back to the default group; blank input is trimmed and stored as an empty string,
	 * which the next getGroup replaces with the default.
	 */
	public void setGroup(String group) {
		if (group == null){
			group = getDefaultGroupForInitialConfiguration();
		}
		pluginSettings.put(MoPluginConstants.SettingsConstants.GROUP.getKey(), StringUtils.trimToEmpty((group)));
	}

	/**
	 * Fetches the host's settings manager from the Spring container and returns its default users
	 * group; if the lookup or the call throws, including when no such component exists, a fixed
	 * group name is returned instead.
	 */
	public String getDefaultGroupForInitialConfiguration(){

		try{
			// The cast and the chained calls all sit inside the try, so a missing component and a
			// wrong type both reach the fallback.
			SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
			return settingsManager.getGlobalSettings().getDefaultUsersGroup();
		}
		catch(Exception e){
			return "jira-software-users";
		}

	}

	/**
	 * When nothing is stored, returns a one-element list holding the default group without saving
	 * it; otherwise returns the stored object as is, typed Object, so callers cast it. Each call
	 * with nothing stored repeats the container lookup.
	 */
	public Object getGroups() {
		LOGGER.debug("Settings to fetch Groups Called..");
		if (pluginSettings.get(MoPluginConstants.SettingsConstants.GROUPS.getKey()) == null) {
			List<String> defaultGroups = new ArrayList<>();
			defaultGroups.add(getDefaultGroupForInitialConfiguration());
			return defaultGroups;
		} else {
			return pluginSettings.get(MoPluginConstants.SettingsConstants.GROUPS.getKey());
		}
	}
	
	/**
	 * Unlike getGroups, returns null when nothing is stored, so callers must handle that case.
	 */
	public Object getReadOnlyGroups() {
		return pluginSettings.get(MoPluginConstants.SettingsConstants.READ_ONLY_GROUPS.getKey());
	}
	
	public void setReadOnlyGroups(List<String> readOnlyGroups) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.READ_ONLY_GROUPS.getKey(), readOnlyGroups);
	}
	
	/**
	 * Missing or unrecognised text reads as false, so read-only groups are off by default.
	 */
	public Boolean getReadOnlyGroupsEnabled() {
		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils
				.toBoolean((String) pluginSettings.get(MoPluginConstants.SettingsConstants.ENABLE_READ_ONLY_GROUPS.getKey())), Boolean.FALSE);
	}
	
	public void setReadOnlyGroupsEnabled(Boolean readOnlyGroupsEnabled) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.ENABLE_READ_ONLY_GROUPS.getKey(),
				BooleanUtils.toString(readOnlyGroupsEnabled, "true", "false", "false"));
	}

	/**
	 * Replaces the whole stored list; getGroups returns it on later reads.
	 */
	public void setGroups(List<String> groups) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.GROUPS.getKey(), groups);
	}

	/**
	 * Splits a comma-separated string into group names, and blank input gives an empty list.
	 * Example: "a,,b" gives [a, b] because split drops empty tokens. Names are not trimmed, so "a,
	 * b" gives "a" and " b".
	 */
	public List<String> convertSelect2StringToList(String groups) {
		List<String> groupsList = new ArrayList<String>();
		if (StringUtils.isBlank(groups))
			return groupsList;
		LOGGER.debug("multiple groups -" + groups);
		// StringUtils.split never yields empty tokens between adjacent commas, so the list holds
		// only non-empty pieces.
		Collections.addAll(groupsList, StringUtils.split(groups, ","));
		// Removes every null or empty entry that might be left after splitting.
		groupsList.removeAll(Arrays.asList(null, ""));

		return groupsList;
	}

	/**
	 * Null is stored as "false", so group restriction stays off unless enabled explicitly.
	 */
	public void setRestrictGroupEnabled(Boolean restrictGroupEnabled) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.RESTRICT_GROUP_ENABLED.getKey(),
				BooleanUtils.toString(restrictGroupEnabled, "true", "false", "false"));
	}

	public Boolean getRestrictGroupEnabled() {
		return BooleanUtils
				.toBooleanDefaultIfNull(
						BooleanUtils.toBoolean((String) pluginSettings
								.get(MoPluginConstants.SettingsConstants.RESTRICT_GROUP_ENABLED.getKey())),
						Boolean.FALSE);
	}

	/**
	 * Null is stored as "false"; the matching getter reads missing text as false too.
	 */
	public void setRestrictTokenGenerationGroupEnabled(Boolean restrictTokenGenerationGroupEnabled) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.RESTRICT_TOKEN_GENERATION_GROUP_ENABLED.getKey(),
				BooleanUtils.toString(restrictTokenGenerationGroupEnabled, "true", "false", "false"));
	}

	public Boolean getRestrictTokenGenerationGroupEnabled() {
		return BooleanUtils
				.toBooleanDefaultIfNull(
						BooleanUtils.toBoolean((String) pluginSettings
								.get(MoPluginConstants.SettingsConstants.RESTRICT_TOKEN_GENERATION_GROUP_ENABLED.getKey())),
						Boolean.FALSE);
	}

	/**
	 * Replaces the whole stored list of groups allowed to generate tokens.
	 */
	public void setRestrictTokenGenerationGroups(List<String> restrictTokenGenerationGroupsList) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.RESTRICT_TOKEN_GENERATION_GROUPS.getKey(),
				restrictTokenGenerationGroupsList);
	}

	/**
	 * Returns a new empty list when nothing is stored, so callers never get null here, unlike
	 * getReadOnlyGroups.
	 */
	public Object getRestrictTokenGenerationGroups() {
		if (pluginSettings.get(MoPluginConstants.SettingsConstants.RESTRICT_TOKEN_GENERATION_GROUPS.getKey()) == null) {
			return new ArrayList<String>();
		} else {
			return pluginSettings.get(MoPluginConstants.SettingsConstants.RESTRICT_TOKEN_GENERATION_GROUPS.getKey());
		}
	}

	/**
	 * Synchronized so that concurrent calls on this instance cannot both read the map, add a salt
	 * and overwrite each other's write. Each user's salt is created once with
	 * MoHashUtils.createSalt, saved in the shared map and returned as bytes on every later call.
	 */
	public synchronized byte[] getSalt(String username) {
		Map<String, String> saltMap = (Map<String, String>) pluginSettings
				.get(MoPluginConstants.SettingsConstants.SALT_MAP.getKey());
		if (saltMap == null) {
			LOGGER.debug("Could not find salt map in the database");
			saltMap = new HashMap<>();
		}

		// A missing user, or a stored blank salt, both lead to creating a new salt.
		String userSalt = saltMap.get(username);

		if (StringUtils.isNotBlank(userSalt)) {
			// Bytes come from the platform default charset, the same conversion used for a newly
			// created salt below.
			return userSalt.getBytes();
		} else {
			LOGGER.debug("creating new salt for the user {}", username);
			String newSalt = MoHashUtils.createSalt();
			saltMap.put(username, newSalt);
			// The whole map is written back, including the salts of other users read in this call.
			setSalt(saltMap);
			return newSalt.getBytes();
		}

	}

	/**
	 * Replaces the entire salt map; only getSalt calls it, from inside its synchronized block.
	 */
	private void setSalt(Map<String, String> saltMap) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.SALT_MAP.getKey(), saltMap);
	}

	/**
	 * Removes per-user API key entries first, because their names are found through the salt map's
	 * usernames and each user's index map; the loop over all fixed keys after it deletes the salt
	 * map itself, so reversing the order would lose those usernames. Expects the salt map to
	 * exist, and only users listed in it are reached.
	 */
	private void resetSettings() {
		Map<String, String> saltMap = (Map<String, String>) pluginSettings
				.get(MoPluginConstants.SettingsConstants.SALT_MAP.getKey());
		// For each user, the individual key entries are removed before the index that lists them.
		for (String username : saltMap.keySet()) {
			Map<String, String> apiKeys = getApiKeys(username);
			for (String id : apiKeys.keySet()) {
				pluginSettings.remove(MoPluginConstants.SettingsConstants.API_KEY.getKey().concat(id));
			}
			pluginSettings.remove(MoPluginConstants.SettingsConstants.API_KEYS.getKey().concat(username));
		}
		// Removes every key listed in SettingsConstants, which covers the single-value settings,
		// the URL maps, the group lists and the salt map.
		for (MoPluginConstants.SettingsConstants setting : MoPluginConstants.SettingsConstants.values()) {
			pluginSettings.remove(setting.getKey());
		}

	}

	/**
	 * Removes only the JSON entry; the id stays in the owner's index map unless that map is
	 * updated separately through setApiKeys.
	 */
	public void deleteApiKey(String id) {
		pluginSettings.remove(MoPluginConstants.SettingsConstants.API_KEY.getKey().concat(id));
	}

	/**
	 * The argument is a primitive, so the null default in the conversion never applies.
	 */
	public void setMaxExpiryTime(boolean setMaxExpiryTime) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.SET_MAX_EXPIRY_TIME.getKey(),
				BooleanUtils.toString(setMaxExpiryTime, "true", "false", "false"));
	}

	/**
	 * Missing or unrecognised text reads as false.
	 */
	public boolean getMaxExpiryTime() {
		return BooleanUtils.toBoolean((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.SET_MAX_EXPIRY_TIME.getKey()));
	}

	/**
	 * Stored as given, without blank handling; getMaximumExpiryCount returns "1" for blank or
	 * missing values.
	 */
	public void setMaximumExpiryCount(String maximumExpiryCount) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.MAXIMUM_EXPIRY_COUNT.getKey(), maximumExpiryCount);
	}

	public String getMaximumExpiryCount() {
		return StringUtils.defaultIfBlank((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.MAXIMUM_EXPIRY_COUNT.getKey()), "1");
	}

	/**
	 * Stored as given; the getter returns "2" for blank or missing values.
	 */
	public void setMaximumExpiryInterval(String maximumExpiryInterval) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.MAXIMUM_EXPIRY_INTERVAL.getKey(), maximumExpiryInterval);
	}

	/**
	 * The interval is returned as text, so callers parse it.
	 */
	public String getMaximumExpiryInterval() {
		return StringUtils.defaultIfBlank((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.MAXIMUM_EXPIRY_INTERVAL.getKey()), "2");
	}

	/**
	 * Primitive argument, so the stored value is always "true" or "false".
	 */
	public void setMaxToken(boolean setMaxToken) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.SET_MAX_TOKENS.getKey(),
				BooleanUtils.toString(setMaxToken, "true", "false", "false"));

	}

	public boolean getMaxToken() {
		return BooleanUtils
				.toBoolean((String) pluginSettings.get(MoPluginConstants.SettingsConstants.SET_MAX_TOKENS.getKey()));
	}

	/**
	 * Stored as given; getMaximumTokenCount returns "1" for blank or missing values.
	 */
	public void setMaximumTokenCount(String maximumTokenCount) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.MAXIMUM_TOKEN_COUNT.getKey(), maximumTokenCount);
	}

	public String getMaximumTokenCount() {
		return StringUtils.defaultIfBlank((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.MAXIMUM_TOKEN_COUNT.getKey()), "1");
	}

	/**
	 * Null is stored as "false"; the getter returns a primitive that is false when nothing is
	 * stored.
	 */
	public void setRestrictIPEnabled(Boolean restrictIPEnabled) {

		pluginSettings.put(MoPluginConstants.SettingsConstants.RESTRICT_IP_ENABLED.getKey(),
				BooleanUtils.toString(restrictIPEnabled, "true", "false", "false"));
	}

	public boolean getRestrictIPEnabled() {
		return BooleanUtils.toBoolean((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.RESTRICT_IP_ENABLED.getKey()));
	}

	/**
	 * Replaces the whole list; getRestrictedIP returns an empty list when none is stored.
	 */
	public void setRestrictedIP(List<String> ipRestriction) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.IP_RESTRICTION.getKey(), ipRestriction);
	}

	/**
	 * Null is stored as "false" under ENABLE_BASIC_AUTH, a different key from
	 * DISABLE_BASIC_AUTHENTICATION.
	 */
	public void setEnableBasicAuth(Boolean enableBasicAuth) {

		pluginSettings.put(MoPluginConstants.SettingsConstants.ENABLE_BASIC_AUTH.getKey(),
				BooleanUtils.toString(enableBasicAuth, "true", "false", "false"));
	}

	/**
	 * Missing means true, so users may create tokens by default.
	 */
	public Boolean getAllowUsersToCreateTokens(){
		Object allowUsersToCreateTokens = pluginSettings.get(MoPluginConstants.SettingsConstants.ALLOW_USERS_TO_CREATE_TOKENS.getKey());
		if(allowUsersToCreateTokens==null){
			return true;
		}
		else{
			// The stored object is converted through toString before parsing, so anything other
			// than true-like text, including "false", reads as false.
			return BooleanUtils.toBoolean(allowUsersToCreateTokens.toString());
		}
	}

	public void setAllowUsersToCreateTokens(Boolean allowUsersToCreateTokens){
		pluginSettings.put(MoPluginConstants.SettingsConstants.ALLOW_USERS_TO_CREATE_TOKENS.getKey(),
				BooleanUtils.toString(allowUsersToCreateTokens, "true", "false", "false"));
	}

	/**
	 * Returns an empty list rather than null when no addresses are stored.
	 */
	public List<String> getRestrictedIP() {
		Object restrictedIps = pluginSettings.get(MoPluginConstants.SettingsConstants.IP_RESTRICTION.getKey());
		if (restrictedIps != null) {
			return (List<String>) restrictedIps;
		} else {
			return new ArrayList<String>();
		}
	}

	/**
	 * Missing or unrecognised text falls back to false.
	 */
	public Boolean getEnableDebugLogs() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils
						.toBooleanObject((String) pluginSettings
								.get(MoPluginConstants.SettingsConstants.ENABLE_DEBUG_LOGS.getKey())),
				false);
	}

	/**
	 * Null is stored as "false", so debug logging stays off unless enabled explicitly.
	 */
	public void setEnableDebugLogs(Boolean enableDebugLogs) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.ENABLE_DEBUG_LOGS.getKey(),
				BooleanUtils.toString(enableDebugLogs, "true", "false", "false"));
	}

	/**
	 * Null is stored as "false"; getEnableAuditLogs also reads missing text as false.
	 */
	public void setEnableAuditLogs(Boolean enableAuditLogs) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.ENABLE_AUDIT_LOGS.getKey(),
				BooleanUtils.toString(enableAuditLogs, "true", "false", "false"));
	}

	public Boolean getEnableAuditLogs() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils
						.toBooleanObject((String) pluginSettings
								.get(MoPluginConstants.SettingsConstants.ENABLE_AUDIT_LOGS.getKey())),
				false);
	}

	/**
	 * Null is stored as "false", so sensitive information is shown unless hiding is enabled.
	 */
	public void setHideSensitiveInformation(Boolean hideSensitiveInformation) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.ENABLE_HIDE_SENSITIVE_INFORMATION.getKey(),
				BooleanUtils.toString(hideSensitiveInformation, "true", "false", "false"));
	}

	public Boolean getHideSensitiveInformation() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils
						.toBooleanObject((String) pluginSettings
								.get(MoPluginConstants.SettingsConstants.ENABLE_HIDE_SENSITIVE_INFORMATION.getKey())),
				false);
	}

	/**
	 * Null is stored as "false"; isMigrationHandled reads the same key back.
	 */
	public void setMigration(Boolean isMigrationHandled){
		pluginSettings.put(MoPluginConstants.SettingsConstants.RESTAPI_PLUGIN_SETTINGS_MIGRATED.getKey(),
				BooleanUtils.toString(isMigrationHandled, "true", "false", "false"));
	}

	/**
	 * Reads false until a true value is stored, as do the other migration flags below, so on a
	 * fresh store every one of them reports not handled.
	 */
	public Boolean isMigrationHandled(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils
						.toBooleanObject((String) pluginSettings
								.get(MoPluginConstants.SettingsConstants.RESTAPI_PLUGIN_SETTINGS_MIGRATED.getKey())),
				false);
	}

	public void setPluginSettingsMigrationAuditLogs(Boolean migrated){
		pluginSettings.put(MoPluginConstants.SettingsConstants.AUDIT_LOGS_PLUGIN_SETTINGS_MIGRATION.getKey(),
				BooleanUtils.toString(migrated, "true", "false", "false"));
	}

	public Boolean getPluginSettingsAuditLogs(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils
						.toBooleanObject((String) pluginSettings
								.get(MoPluginConstants.SettingsConstants.AUDIT_LOGS_PLUGIN_SETTINGS_MIGRATION.getKey())),
				false);
	}

	/**
	 * Reads AUDIT_LOGS_HANDLER, which is separate from the plugin-settings audit migration flag
	 * above.
	 */
	public Boolean isAuditLogsMigrationHandled(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils
						.toBooleanObject((String) pluginSettings
								.get(MoPluginConstants.SettingsConstants.AUDIT_LOGS_HANDLER.getKey())),
				false);

	}

	public void setAuditLogsMigrationHandling(Boolean result){
		pluginSettings.put(MoPluginConstants.SettingsConstants.AUDIT_LOGS_HANDLER.getKey(),
				BooleanUtils.toString(result, "true", "false", "false"));
	}

	/**
	 * False until setOAuthConfigMigrationHandling stores true.
	 */
	public Boolean isOAuthConfigMigrationHandled(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils
						.toBooleanObject((String) pluginSettings
								.get(MoPluginConstants.SettingsConstants.OAUTH_CONFIG_MIGRATION_HANDLED.getKey())),
				false);
	}

	public void setOAuthConfigMigrationHandling(Boolean result){
		pluginSettings.put(MoPluginConstants.SettingsConstants.OAUTH_CONFIG_MIGRATION_HANDLED.getKey(),
				BooleanUtils.toString(result, "true", "false", "false"));
	}

	/**
	 * Missing or unrecognised text reads as false.
	 */
	public Boolean viewPastAuditLogs(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils
						.toBooleanObject((String) pluginSettings
								.get(MoPluginConstants.SettingsConstants.VIEW_PAST_AUDIT_LOGS.getKey())),
				false);
	}

	public void setViewPastAuditLogs(Boolean value){
		pluginSettings.put(MoPluginConstants.SettingsConstants.VIEW_PAST_AUDIT_LOGS.getKey(),
				BooleanUtils.toString(value, "true", "false", "false"));
	}

	/**
	 * Null is stored as "false"; getSchedulerStatus reads missing text as false.
	 */
	public void setSchedulerStatus(Boolean value){
		pluginSettings.put(MoPluginConstants.SettingsConstants.SCHEDULER_STATUS.getKey(),
				BooleanUtils.toString(value, "true", "false", "false"));
	}

	public Boolean getSchedulerStatus(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils
						.toBooleanObject((String) pluginSettings
								.get(MoPluginConstants.SettingsConstants.SCHEDULER_STATUS.getKey())),
				false);
	}

	/**
	 * Reads SERVICE_ACCOUNT_USERNAME, which is a different key from the one
	 * setServiceAccountUsername writes, so the two pairs hold separate values.
	 */
	public String getService_acc() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.SettingsConstants.SERVICE_ACCOUNT_USERNAME.getKey()), "");
	}

	/**
	 * Blank input becomes an empty string under SERVICE_ACCOUNT_USERNAME.
	 */
	public void setService_acc(String service_acc) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.SERVICE_ACCOUNT_USERNAME.getKey(),
				StringUtils.defaultIfBlank(service_acc, ""));
	}

	/**
	 * Primitive argument, so the stored value is always "true" or "false"; getEnableRateLimiting
	 * reads missing text as false.
	 */
	public void setEnableRateLimiting(boolean enableRateLimiting) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.ENABLE_RATE_LIMITING.getKey(),
				BooleanUtils.toString(enableRateLimiting, "true", "false", "false"));
	}

	public boolean getEnableRateLimiting() {
		return BooleanUtils.toBoolean((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.ENABLE_RATE_LIMITING.getKey()));
	}

	/**
	 * Stored as given, without blank handling; getNumberOfRequest returns "1" when blank or
	 * missing.
	 */
	public void setNumberOfRequest(String numberOfRequests) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.NUMBER_OF_REQUEST.getKey(), numberOfRequests);
	}

	public String getNumberOfRequest() {
		return StringUtils.defaultIfBlank((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.NUMBER_OF_REQUEST.getKey()), "1");
	}

	public void setRateLimitingIntervalCount(String intervalCount) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.RATE_LIMITING_INTERVAL_COUNT.getKey(), intervalCount);
	}

	/**
	 * Defaults to "1" when unset, as does the interval getter below.
	 */
	public String getRateLimitingIntervalCount() {
		return StringUtils.defaultIfBlank((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.RATE_LIMITING_INTERVAL_COUNT.getKey()), "1");
	}

	public void setRateLimitingInterval(String interval) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.RATE_LIMITING_INTERVAL.getKey(), interval);
	}

	public String getRateLimitingInterval() {
		return StringUtils.defaultIfBlank((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.RATE_LIMITING_INTERVAL.getKey()), "1");
	}


	public void setRateLimitingIntervalInSeconds(String interval) {
		pluginSettings.put(MoPluginConstants.SettingsConstants.RATE_LIMITING_INTERVAL_IN_SECONDS.getKey(), interval);
	}

	/**
	 * Defaults to "60" when unset; like the other rate-limit values it is kept as text, so callers
	 * parse it and a non-numeric stored value reaches them unchanged.
	 */
	public String getRateLimitingIntervalInSeconds() {
		return StringUtils.defaultIfBlank((String) pluginSettings
				.get(MoPluginConstants.SettingsConstants.RATE_LIMITING_INTERVAL_IN_SECONDS.getKey()), "60");
	}

}
