/*
 * Serves the admin pages' AJAX calls. doGet and doPost read the "action" parameter and, on Jira
 * only, first require the Referer header's host to match the base URL's host. They then dispatch
 * to one private handler per action. The handlers read request parameters and change the shared
 * MoRESTAuthSettings, the log4j level, the audit scheduler or audit store, search users or groups,
 * or pass a bearer token to a given endpoint. Replies go through sendSuccessFullResponse (200,
 * JSON, sanitized) or sendErrorResponse (500); both close the output stream, so each request gets
 * at most one written body.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.rest.auth.commons.MoAuditService;
import com.lanvirio.rest.auth.commons.MoAuditTrackerService;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.exceptions.MoPluginException;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.handler.UtilDecisionHandler;
import com.lanvirio.rest.auth.commons.scheduler.AuditLogScheduler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;
import com.lanvirio.rest.auth.commons.util.PlatformUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the AJAX actions of the plugin's admin pages.
 * <p>
 * Group lookups use an {@link EntityQuery} against the crowd service.
 */
public class MoAjaxHandler extends HttpServlet {

    /**
     * Logger instance
     */
    private static Logger LOGGER = LoggerFactory.getLogger(MoAjaxHandler.class);
    /**
     * Collaborators arrive through the constructor; settings, pluginHandler and crowdService can
     * also be replaced by the setters at the end of the class.
     */
    private MoRESTAuthSettings settings;
    private I18nResolver i18nResolver;
    private MoRESTPluginHandler pluginHandler;
    private PluginLicenseManager pluginLicenseManager;
    private CrowdService crowdService;
    private MoAuditService moAuditService;
    private MoAuditTrackerService moAuditTrackerService;
    private AuditLogScheduler auditLogScheduler;

    public MoAjaxHandler(MoRESTAuthSettings settings, I18nResolver i18nResolver, MoRESTPluginHandler pluginHandler,
            CrowdService crowdService, PluginLicenseManager pluginLicenseManager,
            MoAuditService moAuditService, MoAuditTrackerService moAuditTrackerService, AuditLogScheduler auditLogScheduler) {
        this.settings = settings;
        this.i18nResolver = i18nResolver;
        this.pluginHandler = pluginHandler;
        this.crowdService = crowdService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.moAuditService = moAuditService;
        this.moAuditTrackerService = moAuditTrackerService;
        this.auditLogScheduler = auditLogScheduler;
    }

    /**
     * GET entry point; the Referer check below runs before any action and only when the resolved
     * platform text is "jira", so on other platforms every action is reached without it.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String action = req.getParameter("action");
        String referer = req.getHeader("referer");
        LOGGER.debug("inside get ajax");
        LOGGER.debug("Referer Header: {}", referer);
        // Logs at info level, on every request, whether the platform text equals "jira".
        LOGGER.info(String.valueOf(i18nResolver.getText("my.plugin.platform").equals("jira")));
        if (i18nResolver.getText("my.plugin.platform").equals("jira")) {
            PlatformUtils platformUtils = UtilDecisionHandler.getPlatFormUtils(i18nResolver.getText("my.plugin.platform"));
            // Only the host parts are compared below, so a referer that differs from the base URL
            // in scheme, port or path still passes.
            URL jiraUrl = new URL(platformUtils.getBaseUrl());
            if (StringUtils.isBlank(referer)) {
                LOGGER.error("403. Access Denied. Referer cannot be blank.");
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied. Referer cannot be blank.");
                return;
            }
            // A referer that cannot be parsed as a URL makes this constructor throw
            // MalformedURLException, an IOException, which leaves doGet before any 403 is sent.
            URL refererUrl = new URL(referer);
            if (!StringUtils.equals(jiraUrl.getHost(), refererUrl.getHost())) {
                LOGGER.error("403. Access Denied.You are not allowed to use this endpoint.");
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied. You are not allowed to use this endpoint.");
                return;
            }
        }
        // A switch on a null String throws NullPointerException, so a missing action is mapped to
        // "" and reaches the 405 default branch.
        if (StringUtils.isBlank(action)) {
            action = "";
        }
        switch (action) {
            case "fetchUsers":
                fetchUsers(req, resp);
                break;

            case "fetchGroups":
                fetchGroups(req, resp);
                break;

            case "disablePopUp":
                disablePopUp(req, resp);
                break;

            case "clearLogs":
                clearLogs(req, resp);
                break;

            case "enableDebugLogs":
                enableDebugLogs(req, resp);
                break;

            case "enableAuditLogs":
                enableAuditLogs(req, resp);
                break;

            case "getLicenseValidity":
                getLicenseValidity(req, resp);
                break;

            // The "enableSensitiveInformation" action is served by hideSensitiveInformation, which
            // reads a parameter of the same name.
            case "enableSensitiveInformation":
                hideSensitiveInformation(req, resp);
                break;
            case "introspectionCall":
                sendRequestToIntrospectionEndpoint(req, resp);
                break;

            // Any unknown or missing action gets 405 with an HTML content type rather than JSON.
            default:
                resp.setContentType("text/html");
                LOGGER.error(" 405.The requested action is not allowed. Choose valid Action");
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");
                break;
        }

    }

    /**
     * POST entry point with the same Jira referer check as doGet; it accepts only
     * "disableLicenseWarning".
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String action = req.getParameter("action");
        String referer = req.getHeader("referer");
        LOGGER.debug("inside post ajax");
        LOGGER.debug("Referer Header: {}", referer);
        LOGGER.info(String.valueOf(i18nResolver.getText("my.plugin.platform").equals("jira")));
        if (i18nResolver.getText("my.plugin.platform").equals("jira")) {
            PlatformUtils platformUtils = UtilDecisionHandler.getPlatFormUtils(i18nResolver.getText("my.plugin.platform"));
            URL jiraUrl = new URL(platformUtils.getBaseUrl());
            if (StringUtils.isBlank(referer)) {
                LOGGER.error("403. Access Denied. Referer cannot be blank.");
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied. Referer cannot be blank.");
                return;
            }
            URL refererUrl = new URL(referer);
            if (!StringUtils.equals(jiraUrl.getHost(), refererUrl.getHost())) {
                LOGGER.error("403. Access Denied.You are not allowed to use this endpoint.");
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied. You are not allowed to use this endpoint.");
                return;
            }
        }
        if (StringUtils.isBlank(action)) {
            action = "";
        }
        switch (action) {
            case "disableLicenseWarning":
                disableLicenseWarning(req, resp);
                break;

            default:
                resp.setContentType("text/html");
                LOGGER.error(" 405.The requested action is not allowed. Choose valid Action");
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");
                break;
        }
    }

    /**
     * Calls the URL in the "endpoint" parameter with GET, sending the "token" parameter as a
     * Bearer Authorization header and asking for JSON, then relays the returned body through the
     * sanitizing success path.
     */
    private void sendRequestToIntrospectionEndpoint(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String url = request.getParameter("endpoint");
            String token = request.getParameter("token");
            Map<String, String> headers = new HashMap();
            headers.put("Authorization", "Bearer " + token);
            headers.put("content-type", "application/json");
            headers.put("accept", "application/json");
            String result = MoHttpUtils.sendGetRequest(url, null, headers);
            sendSuccessFullResponse(result, response);
        } catch (MoPluginException e) {
            sendErrorResponse(e.getMessage(), response);
        } catch (Exception e) {
            sendErrorResponse("Unable to perform operation", response);
        }
    }

    /**
     * Removes all stored audit logs; no body is written, so the caller only sees the default
     * status.
     */
    private void clearLogs(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("inside Clear Logs");
        moAuditTrackerService.clearAllAuditLogs();
    }

    private void enableAuditLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("inside enable audit logs");
        // BooleanUtils.toBoolean treats "true", "on" and "yes" in any case as true and anything
        // else, including a missing parameter, as false.
        Boolean enableAuditLogs = BooleanUtils.toBoolean(req.getParameter("enableAuditLogs"));
        // The setting is saved before the scheduler changes, so it is stored even if schedule or
        // unschedule throws.
        settings.setEnableAuditLogs(enableAuditLogs);
        if (enableAuditLogs) {
            auditLogScheduler.schedule();
        } else {
            auditLogScheduler.unschedule();
        }
        // JSONObject.quote wraps the text in double quotes, making the body a JSON string literal.
        sendSuccessFullResponse(JSONObject.quote("Changes Successful"), resp);
    }

    private void hideSensitiveInformation(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Inside Hide Sensitive Information");
        Boolean hideSensitiveInformation = BooleanUtils.toBoolean(request.getParameter("enableSensitiveInformation"));
        settings.setHideSensitiveInformation(hideSensitiveInformation);
        sendSuccessFullResponse(JSONObject.quote("Changes Successful"), response);
    }

    /**
     * Writes {"validity":"expired"} or {"validity":"expiring"} for a non-evaluation license whose
     * matching warning has not been dismissed, and writes nothing otherwise. With expiry 20 days
     * ahead, now plus one month is after expiry and now is before it, so "expiring" is sent; with
     * expiry 40 days ahead neither branch fires.
     */
    protected void getLicenseValidity(HttpServletRequest req, HttpServletResponse resp) {
        LOGGER.debug("inside get License Validity");
        try {
            PluginLicense pluginLicense = pluginLicenseManager
                    .getLicense()
                    .get();
            if (pluginLicense != null && !pluginLicense.isEvaluation()) {
                String expiryDateString = pluginLicense.getExpiryDate().toString();
                // The date is read only when its string form is "some(" + date + ")"; the two
                // substrings drop the five-character prefix and the closing parenthesis so
                // DateTime can parse the rest, and any other form skips the whole check.
                if (expiryDateString.startsWith("some(") && expiryDateString.endsWith(")")) {
                    expiryDateString = expiryDateString.substring(5);    // strip the leading "some("
                    expiryDateString = expiryDateString.substring(0, expiryDateString.length() - 1); // strip the trailing ")"

                    DateTime currentDate = new DateTime();

                    LOGGER.debug("Current Date is " + currentDate);
                    DateTime expiryDate = new DateTime(expiryDateString);
                    LOGGER.debug("Expiry Date is " + expiryDate);
                    // Expiry at exactly the current instant counts as expired because the test is
                    // "not before".
                    if (!currentDate.isBefore(expiryDate) && !settings.getDisableLicenseExpiredWarning()) {
                        LOGGER.debug("License Expired!");
                        JSONObject licenceValidity = new JSONObject();
                        licenceValidity.put("validity", "expired");
                        sendSuccessFullResponse(licenceValidity.toString(), resp);
                    } else if (currentDate.plusMonths(1).isAfter(expiryDate) && currentDate.isBefore(expiryDate) && !settings.getDisableLicenseExpiringWarning()) {
                        LOGGER.debug("License validity less than one month");
                        JSONObject licenceValidity = new JSONObject();
                        licenceValidity.put("validity", "expiring");
                        LOGGER.debug("licenseValidity = " + licenceValidity);
                        sendSuccessFullResponse(licenceValidity.toString(), resp);
                    }
                    // When more than a month remains, both dismissals set by disableLicenseWarning
                    // are cleared, so the warnings can be shown again once the license next nears
                    // expiry.
                    if (currentDate.plusMonths(1).isBefore(expiryDate) && (settings.getDisableLicenseExpiredWarning() || settings.getDisableLicenseExpiringWarning())) {
                        settings.setDisableLicenseExpiringWarning(Boolean.FALSE);
                        settings.setDisableLicenseExpiredWarning(Boolean.FALSE);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unparseable expiry date, is only logged without the
            // exception itself, and no body is written.
            LOGGER.error("Error occurred while getting license validity");
        }
    }

    private void enableDebugLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("inside enable debug logs");
        Boolean enableDebugLogs = BooleanUtils.toBoolean(req.getParameter("enableDebugLogs"));
        // Setting the level on the "com.lanvirio.rest.auth" log4j logger affects every logger
        // under that name that has no level of its own; turning debug off restores INFO rather
        // than any earlier level.
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.lanvirio.rest.auth");
        if (enableDebugLogs) {
            logger.setLevel(Level.DEBUG);
        } else {
            logger.setLevel(Level.INFO);
        }
        // The choice is also persisted in settings; the live level has already been changed before
        // this.
        settings.setEnableDebugLogs(enableDebugLogs);
        sendSuccessFullResponse(JSONObject.quote("Changes Successful"), resp);
    }

    /**
     * Records that the admin dismissed one kind of license warning, and getLicenseValidity stops
     * reporting that kind until more than a month of validity remains. Values other than
     * "expiring" or "expired" (case-insensitive) change nothing but still report success.
     */
    protected void disableLicenseWarning(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Disabling License Warning");
        String licenseStatus = req.getParameter("licenseStatus");
        LOGGER.debug("licenseStatus = " + licenseStatus);
        if (StringUtils.equalsIgnoreCase(licenseStatus, "expiring")) {
            settings.setDisableLicenseExpiringWarning(Boolean.TRUE);
        } else if (StringUtils.equalsIgnoreCase(licenseStatus, "expired")) {
            settings.setDisableLicenseExpiredWarning(Boolean.TRUE);
        }
        sendSuccessFullResponse(JSONObject.quote("Changes Successful"), resp);
    }

    /**
     * Disables the pop-up once the request reports it as submitted.
     *
     * @param request
     * @param response
     */
    private void disablePopUp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("inside disable POP UP");

        try {
            // Only a true "submitted" value disables the pop-up and writes "success"; otherwise
            // nothing is written.
            Boolean submitted = BooleanUtils.toBoolean(request.getParameter("submitted"));
            LOGGER.debug("submitted = " + submitted);
            if (submitted) {
                settings.setDisablePopUp(true);
                sendSuccessFullResponse("success", response);
            }

        } catch (IOException e) {
            // Reached only if writing the success body fails; the exception text becomes the 500
            // body, and that write can itself throw if the stream is unusable.
            sendErrorResponse("failed with exception " + e, response);
        }

    }

    /**
     * Answers the user picker with {"results":[{"id":name,"text":"Display Name <email>"}]},
     * passing the trimmed "search" text to the static MoRESTPluginHandler.retrieveUsers rather
     * than the injected pluginHandler.
     */
    private void fetchUsers(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String nameSearch = StringUtils.trim(req.getParameter("search"));
            Iterable<User> users = MoRESTPluginHandler.retrieveUsers(nameSearch);

            JsonObject data = new JsonObject();
            JsonArray resultArray = new JsonArray();
            for (User user : users) {
                Map<String, String> userResultsMap = new HashMap<>();
                userResultsMap.put("id", user.getName());
                userResultsMap.put("text", user.getDisplayName() + " <" + user.getEmailAddress() + ">");
                // Each entry goes from map to JSON text via Gson and back to a JsonElement so it
                // can be added to the Gson JsonArray.
                Gson gson = new Gson();
                String userResults = gson.toJson(userResultsMap);
                resultArray.add(new JsonParser().parse(userResults));
            }
            data.add("results", resultArray);

            sendSuccessFullResponse(data.toString(), resp);


        } catch (IOException e) {
            LOGGER.error("An error occurred while fetching groups ", e);
        }
    }

    /**
     * Answers the group picker in the same {"results":[{id,text}]} shape, with both fields set to
     * the group name, from a Crowd search for group names starting with the trimmed "search" text.
     */
    private void fetchGroups(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Inside fetchGroups");
            String search = StringUtils.trim(req.getParameter("search"));
            // The wildcard is turned into an empty prefix so it is not matched as a literal "*".
            if (StringUtils.equalsIgnoreCase(search, "*")) {
                search = "";
            }
            // returningAtMost(10) caps the reply at ten groups however many match.
            EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                    .with(Restriction.on(GroupTermKeys.NAME).startingWith(search))
                    .returningAtMost(10);
            LOGGER.debug("query =  " + query);
            Iterable<Group> groups = crowdService.search(query);

            JSONObject data = new JSONObject();
            JSONArray resultArray = new JSONArray();
            for (Group group : groups) {
                Map<String, Object> groupResultsMap = new HashMap<>();
                groupResultsMap.put("id", group.getName());
                groupResultsMap.put("text", group.getName());
                // JSONArray.put with a Map wraps it as a JSON object, so each entry serializes as
                // {"id":...,"text":...}.
                resultArray.put(groupResultsMap);
            }
            data.put("results", resultArray);
            LOGGER.debug("resultArray = " + resultArray);
            sendSuccessFullResponse(data.toString(), resp);
        }  catch (JSONException | IOException e) {
            LOGGER.error("An error occurred while fetching groups ", e);
        }
    }

    /**
     * Passes the text through MoRESTUtils.sanitizeText first; status and content type are set even
     * when the sanitized result is null, and then no body is written.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        result = MoRESTUtils.sanitizeText(result);
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            // Closing the stream ends the response, so a second call for the same request cannot
            // add to it.
            resp.getOutputStream().close();
        }
    }

    /**
     * Unlike the success path, the message is written without sanitizing and must not be null,
     * since getBytes is called on it directly.
     */
    private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getOutputStream().write(errorMessages.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().close();
    }

    //////////// Getters and Setters for injecting dependencies/////////

    public MoRESTAuthSettings getSettings() {
        return settings;
    }

    /**
     * Replacing settings changes where every toggle handled by this servlet is saved and read.
     */
    public void setSettings(MoRESTAuthSettings settings) {
        this.settings = settings;
    }

    public MoRESTPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoRESTPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public CrowdService getCrowdService() {
        return crowdService;
    }

    public void setCrowdService(CrowdService crowdService) {
        this.crowdService = crowdService;
    }
}
