/*
 * Serves an admin page for uploading and checking an offline license key for the REST
 * authentication plugin on Confluence. execute enforces websudo first. For an administrator who
 * submitted a file, it reads the key from the multipart upload, validates it and stores it, then
 * calls initialize to fill the fields the page reads through the getters. Validation checks the
 * key's details, fetched with the server id and plugin key, against Confluence's licensed user
 * count and the expiry date, and records the outcome in the offline license handler. Data center
 * instances skip validation, and every path returns the "input" result.
 */
package com.lanvirio.rest.auth.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.lanvirio.license.MoLicenseDetails;
import com.lanvirio.license.MoLicenseManager;
import com.lanvirio.license.constants.MoPluginKey;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoOfflineLicenseHandler;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoConfluenceOfflineLicensingAction extends ConfluenceActionSupport
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MoConfluenceOfflineLicensingAction.class);

    private UserManager userManager;
    private MoRESTPluginHandler pluginHandler;
    private MoOfflineLicenseHandler licenseSettings;
    private PluginLicenseManager pluginLicenseManager;
    private LicenseService licenseService;
    private LicenseHandler licenseHandler;
    private I18nResolver i18nResolver;
    private MoLicenseManager moLicenseManager;
    private MoRESTAuthSettings settings;
    /**
     * Holds the uploaded file found by handleUpload, or null when the request carried none.
     */
    private File licenseFile;
    /**
     * Holds the yyyy-MM-dd date of the plugin license, or empty when there is none; if reading
     * that license fails, it keeps its previous value.
     */
    private String serverLicenseExpiryDate = "";
    private boolean error = false;
    private boolean isOfflineLicensevalid = false;
    private boolean isDatacenter;
    private boolean licenseConfigured = false;
    private int daysLeftToExpire;
    private String licenseExpiryDate;
    /**
     * Set from the request through setLicenseFileSubmitted; execute treats null the same as false.
     */
    private Boolean licenseFileSubmitted = false;

    public MoConfluenceOfflineLicensingAction(UserManager userManager,
                                              MoRESTPluginHandler pluginHandler,
                                              MoOfflineLicenseHandler licenseSettings,
                                              PluginLicenseManager pluginLicenseManager,
                                              LicenseService licenseService,
                                              LicenseHandler licenseHandler,
                                              I18nResolver i18nResolver,
                                              MoLicenseManager moLicenseManager,
                                              MoRESTAuthSettings settings) {
        this.userManager = userManager;
        this.pluginHandler = pluginHandler;
        this.licenseSettings = licenseSettings;
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseService = licenseService;
        this.licenseHandler = licenseHandler;
        this.i18nResolver = i18nResolver;
        this.moLicenseManager = moLicenseManager;
        this.settings = settings;
    }

    public String execute() throws Exception {
        LOGGER.debug("mo Confluence Offline licensing execute called");
        // This runs before the administrator check, so every request goes through websudo
        // enforcement, whether or not the user is an administrator.
        MoRESTPluginHandler.enforceWebsudoProtection(getCurrentRequest(), null);
        // check if current logged in user is administrator
        if (isAdministrator()) {
            // BooleanUtils.toBoolean maps null to false, so a request without the flag only
            // refreshes the page state.
            if (BooleanUtils.toBoolean(licenseFileSubmitted)) {
                // handleUpload returns null when there is no file or reading fails, and that null
                // is passed to validation as is.
                String licenseKey = handleUpload();
                if(validateOfflineLicensing(licenseKey))
                {
                    LOGGER.debug("`License validation done`");
                    // The key is stored only after validation passes, so a failed upload leaves
                    // the previously stored key in place.
                    settings.setOfflineLicenseKey(licenseKey);
                    addActionMessage("License Updated Successfully", new Object[]{"success", true, null});
                    isOfflineLicensevalid = true;
                }
                else
                {
                    isOfflineLicensevalid = false;
                    error = true;
                    addActionError("License Validation Failed");
                }
            }
            // initialize revalidates the key read from licenseSettings and overwrites
            // isOfflineLicensevalid, so the value set above does not survive to the page.
            this.initialize();
            LOGGER.debug("isLicenseConfigured:"+licenseConfigured);
            return "input";
        } else {
            // Non-administrators get the same view without initialize, so the page fields stay at
            // their defaults.
            return "input";
        }
    }

    /**
     * Returns true at once on data center. Otherwise it fails, in this order, when verification
     * returns no details, when the key's user tier differs from Confluence's maximum user count,
     * or when the days left are negative. For example, a 500-user key passes on a 500-user
     * instance but fails on a 1000-user one, and a key with 0 days left still passes. Only success
     * writes the token, tier, expiry and configured flag, and only the missing-details failure
     * clears that flag.
     */
    public Boolean validateOfflineLicensing(String licenseKey)
    {
        LOGGER.debug("inside validating offline licensing");
        if(settings.isDatacenter()){
            return true;
        }
        MoPluginKey pluginKey = MoPluginKey.CONFLUENCE_REST;
        String serverId = licenseHandler.getServerId();
        MoLicenseDetails moLicenseDetails = moLicenseManager.verifyAndFetchDetails(licenseKey,serverId,pluginKey);
        if(moLicenseDetails == null)
        {
            licenseSettings.setIsValidLicenseFileConfigured(false);
            LOGGER.error("Unable to fetch License Details Object");
            return false;
        }
        int userTier = this.getLicensedUserTierForConfluence();
        LOGGER.debug("\n\nUserTier is :- " + userTier + "\n");
        if(userTier != moLicenseDetails.getUserTier()){
            LOGGER.error("User tier does not match with Licensed User Tier");
            return false;
        }

        String licenseExpiryDate = moLicenseDetails.getExpiryDate();
        if(licenseSettings.getDaysLeftToExpire(licenseExpiryDate)<0)
        {
            LOGGER.error("License has expired");
            return false;
        }
        licenseSettings.setMOCustomerToken(moLicenseDetails.getCustomerToken());
        licenseSettings.setMOLicensedUserTier(userTier);
        licenseSettings.setIsValidLicenseFileConfigured(true);
        licenseSettings.setMOLicenseExpiryDate(licenseExpiryDate);
        return true;
    }

    /**
     * Reads the maximum user count from Confluence's own license. Any exception is logged and
     * yields 0, which then matches only a key whose tier is also 0.
     */
    public int getLicensedUserTierForConfluence(){
        try {
            ConfluenceLicense license =  licenseService.retrieve();
            int userTier = license.getMaximumNumberOfUsers();
            return userTier;
        } catch (Exception e) {
            LOGGER.error("Error occured",e);
            return 0;
        }

    }

    /**
     * Checks admin rights of the user making the current request through SAL's UserManager.
     */
    private boolean isAdministrator(){
        UserProfile userProfile = userManager.getRemoteUser();
        return userManager.isAdmin(userProfile.getUserKey());
    }

    /**
     * Revalidates the stored key on every call, so the result follows Confluence's current user
     * count and today's date, not the outcome of the last upload.
     */
    public boolean isOfflineLicenseValid(){
        String licenseKey = licenseSettings.getOfflineLicenseKey();
        return this.validateOfflineLicensing(licenseKey);
    }

    public void initialize() throws ParseException
    {
        // This reads the stored flag before the revalidation on the next line, which can itself
        // set or clear that flag, so the page shows the earlier value.
        licenseConfigured = licenseSettings.getIsValidLicenseFileConfigured();
        isOfflineLicensevalid = this.isOfflineLicenseValid();
        isDatacenter = settings.isDatacenter();
        daysLeftToExpire = licenseSettings.getDaysLeftToExpire(licenseSettings.getMOLicenseExpiryDate());
        // Keeps only the text before the first space of the stored expiry value and drops anything
        // after it.
        licenseExpiryDate = licenseSettings.getMOLicenseExpiryDate().split(" ")[0];
        try {
            // The plugin license from UPM decides serverLicenseExpiryDate; any exception in this
            // block is logged and leaves that field unchanged.
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            //Checking if there is an Add-on license
            if(pluginLicense != null) {

                String expiryDateString = pluginLicense.getExpiryDate().toString();
                // This and the next line drop the first five characters and the last one of the
                // expiry's string form; Joda DateTime then parses the remainder.
                expiryDateString = expiryDateString.substring(5);
                expiryDateString = expiryDateString.substring(0, expiryDateString.length() - 1);
                DateTime currentDate = new DateTime();
                LOGGER.debug("Current Date is " + currentDate);
                DateTime expiryDate = new DateTime(expiryDateString);
                // DateTime.toString() gives ISO 8601 text, so its first ten characters are the
                // yyyy-MM-dd date part.
                serverLicenseExpiryDate = expiryDate.toString().substring(0,10);
            } else {
                serverLicenseExpiryDate = "";
            }
        } catch (Exception e) {
            LOGGER.error("Issue getting license validity" + e);
        }

    }

    private String handleUpload() throws IOException {
        try
        {
            // A request that is not multipart fails this cast; the exception is caught below and
            // null is returned, the same as for a missing file.
            MultiPartRequestWrapper wrapper = (MultiPartRequestWrapper) ServletActionContext.getRequest();
            licenseFile = wrapper.getFile("licenseFile");
            if(licenseFile == null)
            {
                return null;
            }
            // IOUtils.toString reads the whole file with the platform default charset, and any
            // surrounding whitespace such as a trailing newline goes into validation unchanged.
            String licenseKey = IOUtils.toString(new FileInputStream(licenseFile));
            LOGGER.debug("License Key read from uploaded file");
            return licenseKey;
        }
        catch(Exception e)
        {
            LOGGER.error("Error occured := ",e);
            return null;
        }
    }

    public File getLicenseFile() {
        return licenseFile;
    }

    public void setLicenseFile(File licenseFile) {
        this.licenseFile = licenseFile;
    }

    /**
     * The page can read the validity flag through either getIsOfflineLicensevalid or
     * isOfflineLicensevalid, and both return the same field.
     */
    public boolean getIsOfflineLicensevalid() {
        return isOfflineLicensevalid;
    }

    public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public Boolean getLicenseFileSubmitted() {
        return licenseFileSubmitted;
    }

    public void setLicenseFileSubmitted(Boolean licenseFileSubmitted) {
        this.licenseFileSubmitted = licenseFileSubmitted;
    }

    /**
     * getIsDatacenter and isDatacenter both return the field that initialize copies from
     * settings.isDatacenter().
     */
    public boolean getIsDatacenter() {
        return isDatacenter;
    }

    public void setIsDatacenter(boolean isDatacenter) {
        this.isDatacenter = isDatacenter;
    }

    public String getServerLicenseExpiryDate() {
        return serverLicenseExpiryDate;
    }

    public void setServerLicenseExpiryDate(String serverLicenseExpiryDate) {
        this.serverLicenseExpiryDate = serverLicenseExpiryDate;
    }

    public boolean isOfflineLicensevalid() {
        return isOfflineLicensevalid;
    }

    public void setOfflineLicensevalid(boolean offlineLicensevalid) {
        isOfflineLicensevalid = offlineLicensevalid;
    }

    public boolean isDatacenter() {
        return isDatacenter;
    }

    public void setDatacenter(boolean datacenter) {
        isDatacenter = datacenter;
    }

    public boolean isLicenseConfigured() {
        return licenseConfigured;
    }

    public void setLicenseConfigured(boolean licenseConfigured) {
        this.licenseConfigured = licenseConfigured;
    }

    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }

    /**
     * Exposes the shared settings object to the page; setSettings replaces the injected instance.
     */
    public MoRESTAuthSettings getSettings() {
        return settings;
    }

    public int getDaysLeftToExpire() {
        return daysLeftToExpire;
    }

    public void setDaysLeftToExpire(int daysLeftToExpire) {
        this.daysLeftToExpire = daysLeftToExpire;
    }

    public void setSettings(MoRESTAuthSettings settings) {
        this.settings = settings;
    }
}
