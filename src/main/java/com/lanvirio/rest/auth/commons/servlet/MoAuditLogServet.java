/*
 * Serves an administrator page that lists audit log entries twenty at a time, optionally limited
 * to the last N days, and accepts a form post that stores the auto-deletion settings and restarts
 * the audit log scheduler. Both handlers first require a logged-in administrator and then an
 * active websudo session. On GET the period filter becomes a cutoff date. One page is fetched from
 * the settings store, all matching entries are counted through the tracker service, and
 * setAuditIndexes writes the pager numbers into servlet fields that doGet reads straight back into
 * the template context.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.Gson;
import com.lanvirio.rest.auth.commons.MoAuditService;
import com.lanvirio.rest.auth.commons.MoAuditTrackerService;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.dto.AuditLog;
import com.lanvirio.rest.auth.commons.handler.MoOfflineLicenseHandler;
import com.lanvirio.rest.auth.commons.scheduler.AuditLogScheduler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoAuditLogServet extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoAuditLogServet.class);
    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final MoRESTAuthSettings settings;
    private final I18nResolver i18nResolver;
    private final WebSudoManager webSudoManager;
    private MoAuditService moAuditService;
    private MoOfflineLicenseHandler moOfflineLicenseHandler;
    /**
     * These pager fields are instance state on the servlet: setAuditIndexes overwrites them on
     * every GET and doGet copies them into the context right after, so they carry no meaning
     * between requests.
     */
    private Integer prevIndex;
    private Integer lastIndex;
    private Integer nextIndex;
    private Integer startIndex;
    private Integer endIndex;
    private Integer currentIndex;
    private MoAuditTrackerService moAuditTrackerService;
    private AuditLogScheduler auditLogScheduler;

    public MoAuditLogServet(final TemplateRenderer templateRenderer,
                            final UserManager userManager, final MoRESTAuthSettings settings,
                            final LoginUriProvider loginUriProvider, final I18nResolver i18nResolver,
                            final WebSudoManager webSudoManager,MoAuditService moAuditService, final MoOfflineLicenseHandler moOfflineLicenseHandler, final MoAuditTrackerService moAuditTrackerService, final AuditLogScheduler auditLogScheduler) {

        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.settings = settings;
        this.loginUriProvider = loginUriProvider;
        this.i18nResolver = i18nResolver;
        this.webSudoManager = webSudoManager;
        this.moAuditService = moAuditService;
        this.moOfflineLicenseHandler = moOfflineLicenseHandler;
        this.moAuditTrackerService = moAuditTrackerService;
        this.auditLogScheduler = auditLogScheduler;
    }

    @Override

    protected void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserProfile user = userManager.getRemoteUser();
        // The null check must come first, because isAdministrator looks the user up again and
        // dereferences it without checking; the short-circuit keeps an anonymous request from
        // reaching it.
        if (user == null || !isAdministrator()) {
            redirectToLogin(request,response);
            return;
        }
        try {
            // Throws when the admin has no live websudo session; the catch hands the response to
            // enforceWebSudoProtection and returns, so nothing is rendered.
            webSudoManager.willExecuteWebSudoRequest(request);
        } catch (WebSudoSessionException e) {
            LOGGER.debug("admin session expired. Redirecting for websudo protection");
            webSudoManager.enforceWebSudoProtection(request,response);
            return;
        }

        Map<String,Object> context = new HashMap<>();

        Boolean enableAuditLogs = settings.getEnableAuditLogs();         //Checking if Audit Logs is enabled or not

        List<AuditLog> auditLogObjectsListAfterFilters = new ArrayList<>();
        // A blank or missing parameter means page 1; a non-numeric value throws
        // NumberFormatException here, outside the try below, so it leaves doGet instead of
        // becoming the 500 response.
        currentIndex = Integer.valueOf(StringUtils.defaultIfBlank(request.getParameter("currentIndex"), "1"));
        // Any value other than the literal "All Days" is treated as a day count and parsed below.
        String filterLogsByPeriod = StringUtils.defaultIfBlank(request.getParameter("filterLogsByPeriod"),"All Days");
        LOGGER.debug("FilterLogsByPeriod:-" + filterLogsByPeriod);
        int logsPerPage=20;
        int auditLogsSize = 0;
        int totalLogs = 0;
        try {
            Date period;
            if (filterLogsByPeriod.equals("All Days")) {
                LOGGER.debug("Displaying Audit Logs for all days");
                // The epoch as cutoff lets every stored entry through the date filter.
                period = new Date(0);
            } else {
                Calendar calendar = Calendar.getInstance();
                long timeMilliSecs = calendar.getTimeInMillis();
                // A non-numeric period makes createInteger throw, which the catch below turns into
                // a 500.
                long filterDays = NumberUtils.createInteger(filterLogsByPeriod);          //Converting String of periodInDays to Int
                // Kept in long so the product cannot overflow: 30 days gives 2,592,000,000 ms,
                // beyond the int range, while 7 days gives 604,800,000 ms.
                long filterDaysInMilliSecs =  filterDays * 86400 * 1000;        //Converting days to milliseconds
                long timeInPast = timeMilliSecs - filterDaysInMilliSecs;
                period = new Date(timeInPast);
            }

            auditLogObjectsListAfterFilters = settings.getPaginatedAuditLogs(period,currentIndex,logsPerPage);
            auditLogsSize = auditLogObjectsListAfterFilters.size();
            // The total uses the same cutoff as the page query, so the pager counts only entries
            // the filter would show.
            totalLogs = moAuditTrackerService.getAuditEntriesCountByDateFilter(period);
            setAuditIndexes(currentIndex,totalLogs);
            // Zero-based offset of the page's first row, e.g. page 3 gives (3-1)*20 = 40.
            int start = (currentIndex-1)*logsPerPage;

            context.put("isDatacenter", settings.isDatacenter());
            context.put("auditLogObjectsList", auditLogObjectsListAfterFilters);
            context.put("filterLogsByPeriod", filterLogsByPeriod);
            context.put("maxUsersPerPage", logsPerPage);
            context.put("enableAuditLogs", enableAuditLogs);
            context.put("auditLogsSize", auditLogsSize);
            context.put("start", start);
            context.put("startIndex", startIndex);
            context.put("totalLogs", totalLogs);
            context.put("lastIndex", lastIndex);
            // The template reads the previous page under the key prevCounter, not prevIndex.
            context.put("prevCounter", prevIndex);
            context.put("endIndex", endIndex);
            context.put("nextIndex", nextIndex);
            context.put("currentIndex", currentIndex);
            context.put("endIndex", endIndex);
            context.put("viewPastAuditLogs",settings.viewPastAuditLogs());
            context.put("schedulerStatus", settings.getSchedulerStatus());
            context.put("pastDays", settings.getPastDaysConfigured());
            context.put("numberOfEntries", settings.getNumberOfEntries());
            context.put("oauthType", settings.getOauthTokenType());
            context.put("req", request);
            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render("vm/auditlog.vm", context, response.getWriter());
        } catch (Exception e) {
            LOGGER.error("An exception occurred in loading ", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }
    /**
     * Copies entries from startIndex (inclusive) to endIndex (exclusive), stopping at the list
     * size; a null list or a startIndex at or past the size yields an empty list, e.g. 25 entries
     * with 20 and 40 return entries 20 to 24.
     */
    private List<AuditLog> getAllLogs(List<AuditLog> auditLogs,int startIndex, int endIndex){
        List<AuditLog> auditLogObjectsList = new ArrayList<>();
        Gson gson = new Gson();
        if (auditLogs != null) {
            for (int counter = startIndex; counter < Math.min(auditLogs.size(), endIndex); counter++) {
                AuditLog auditLogObject = auditLogs.get(counter);
               auditLogObjectsList.add(auditLogObject);
            }
        }
        return auditLogObjectsList;
    }

    /**
     * lastIndex is the page count, the ceiling of tableSize / 20: 45 entries give 45 / 20 + 1 = 3
     * pages, 40 give 2, and 0 give 0. The fixed 20 matches logsPerPage in doGet.
     */
    private void setAuditIndexes(Integer currentIndex, Integer tableSize) {

        if (tableSize % 20 != 0) {
            lastIndex = tableSize / 20 + 1;
        } else {
            lastIndex = tableSize / 20;
        }
        if (tableSize == 20) {
            lastIndex = 1;
        }

        // Previous and next stop at the first and last page, and start and end frame up to three
        // page numbers around the current one, e.g. page 3 of 5 gives prev 2, next 4, start 2, end
        // 4. With 0 entries lastIndex is 0, so page 1 yields next 2 but end 0.
        prevIndex = currentIndex == 1 ? 1 : currentIndex - 1;
        nextIndex = currentIndex.equals(lastIndex) ? lastIndex : currentIndex + 1;
        startIndex = currentIndex-1 == 0 ? 1 : currentIndex - 1;
        endIndex = Integer.min(lastIndex, currentIndex + 1);
    }
    @Override
    protected void doPost(HttpServletRequest request , HttpServletResponse response) throws IOException {
        try {

            UserProfile user = userManager.getRemoteUser();

            // Unlike GET, an anonymous or non-admin post gets a 403 with a localized message
            // rather than a redirect to login.
            if(user == null || !isAdministrator()){
                MoHttpUtils.sendError(response,HttpServletResponse.SC_FORBIDDEN,
                        i18nResolver.getText("restauth.error.forbidden"));
                return;
            }
            try {
                webSudoManager.willExecuteWebSudoRequest(request);
            } catch (WebSudoSessionException e) {
                LOGGER.debug("admin session expired. Redirecting for websudo protection");
                webSudoManager.enforceWebSudoProtection(request, response);
                return;
            }

            // A missing or non-numeric pastDays or numberOfEntries throws NumberFormatException
            // before anything is stored, and the outer catch answers it with a 403 and the saving
            // error text.
            Integer pastDaysConfigured = Integer.valueOf(request.getParameter("pastDays"));
            LOGGER.debug("Past Days configured are "+ pastDaysConfigured);
            Integer numberOfEntries = Integer.valueOf(request.getParameter("numberOfEntries"));
            LOGGER.debug("Number of Entries that will retain are "+ numberOfEntries);

            settings.setPastDaysConfigured(pastDaysConfigured);
            settings.setNumberOfEntries(numberOfEntries);

            // Both values are stored before the scheduler is restarted; the status flag is reset
            // to false first and is shown on the GET page as schedulerStatus.
            settings.setSchedulerStatus(false);
             auditLogScheduler.unschedule();                  //unscheduling the scheduler to initiate again with the new values
             auditLogScheduler.schedule();
            MoHttpUtils.sendResponse(response,"Saved Successfully.");
        }catch (Exception e) {
            LOGGER.error("An Exception occurred in saving the Auto Deletion settings of Audit Logs" + e.getMessage());
            MoHttpUtils.sendError(response,HttpServletResponse.SC_FORBIDDEN,
                    i18nResolver.getText("restauth.error.insaving"));
        }

    }

    /**
     * Looks the remote user up again and dereferences it without a null check, so callers test for
     * a null user before calling.
     */
    private boolean isAdministrator() {
        UserProfile userProfile = userManager.getRemoteUser();
        return userManager.isAdmin(userProfile.getUserKey());
    }
    /**
     * Builds the login URI with the current request URI as its destination, sanitizes the text,
     * and redirects there.
     */
    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String LoginUri = MoRESTUtils.sanitizeText(loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());
        resp.sendRedirect(LoginUri);
    }

}
