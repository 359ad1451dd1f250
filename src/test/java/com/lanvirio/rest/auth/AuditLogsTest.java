/*
 * Checks the audit trail: recording REST calls while the switch is on, the listing with its count
 * and paging, CSV export, the period filter, and the deletion settings that reschedule a cleanup
 * job. Entries come either from a real REST call or straight from the tracker service with a
 * chosen age, so order and period checks control timestamps exactly. Each test starts from an
 * empty log via the clearLogs ajax action, on top of the inherited settings reset.
 */
package com.lanvirio.rest.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvirio.rest.auth.commons.MoAuditTrackerService;

import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Audit logs, and the paging, period filter and deletion rules they rest on. */
class AuditLogsTest extends HostTestSupport {

    private static final String PAGE = "/plugins/servlet/restauth/auditlogs";
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeEach
    void noEntries() throws Exception {
        // The log is cleared with a GET, and the test fails at once if that is not answered with
        // 200.
        assertEquals(200, get("/plugins/servlet/restauth/ajax?action=clearLogs", as("admin")).statusCode());
    }

    /** An entry of this URL, made so many milliseconds ago. */
    private static void entry(String url, long age) {
        // Every direct entry is bob's GET with status "Successful", dated age milliseconds before
        // now.
        component(MoAuditTrackerService.class).addAuditEntries("bob", "127.0.0.1", url, "GET",
                new Date(System.currentTimeMillis() - age), "Successful");
    }

    /**
     * Fetches the listing as admin with the given query and fails unless the answer is 200.
     */
    private static String page(String query) throws Exception {
        HttpResponse<String> page = get(PAGE + query, as("admin"));
        assertEquals(200, page.statusCode());
        return page.body();
    }

    @Test
    void restCallIsRecordedListedExportedAndCleared() throws Exception {
        licensed(true);
        // Turns authentication and then audit logs on; the alice call is listed with the context
        // path in its URL.
        post("/plugins/servlet/restauth/globalsettings", as("admin"), Map.of("enableAuthentication", "true"));
        HttpResponse<String> on = get("/plugins/servlet/restauth/ajax?action=enableAuditLogs&enableAuditLogs=true", as("admin"));
        assertEquals("\"Changes Successful\"", on.body());
        assertEquals(200, get("/rest/api/group", as("alice")).statusCode());

        String listed = page("");
        assertTrue(listed.contains("1 entries, page 1 of 1."), listed);
        assertTrue(listed.contains("<td>alice</td><td>GET</td><td>/confluence/rest/api/group</td><td>Successful</td>"), listed);
        assertTrue(listed.contains("type=\"checkbox\" checked"), "the switch shows it is on");

        HttpResponse<String> csv = get("/plugins/servlet/restauth/exportlogs", as("admin"));
        // The export starts with a header row, rows end in CRLF, and the alice call comes first;
        // bob is sent away with a 302.
        assertTrue(csv.body().startsWith("Username,Date,API URL,Request Type,Status\r\nalice,"), csv.body());
        assertTrue(csv.body().contains(",/confluence/rest/api/group,GET,Successful"), csv.body());
        assertEquals(302, get("/plugins/servlet/restauth/exportlogs", as("bob")).statusCode());
        // 200 entries aged 0 to 199 ms, each URL over 200 characters long, must push the export
        // past 40,000 characters.
        for (int i = 0; i < 200; i++) {
            entry("/rest/" + "x".repeat(200), i);
        }
        HttpResponse<String> big = get("/plugins/servlet/restauth/exportlogs", as("admin"));
        assertTrue(big.body().length() > 40_000);
        assertTrue(big.headers().firstValue("Content-Disposition").orElse("").contains("_REST_API_AuditLogs.csv"), "a named file");
        assertEquals(302, get(PAGE, as("bob")).statusCode());

        get("/plugins/servlet/restauth/ajax?action=enableAuditLogs&enableAuditLogs=false", as("admin"));
        get("/rest/api/group", as("alice"));
        // 1 recorded call plus 200 direct entries make 201, so the call made with logs off added
        // none.
        assertTrue(page("").contains("201 entries"), "a call with audit logs off is not recorded");

        get("/plugins/servlet/restauth/ajax?action=clearLogs", as("admin"));
        assertTrue(page("").contains("0 entries"));
    }

    @Test
    void pagesShowTwentyEntriesNewestFirstWithinThePeriod() throws Exception {
        // new1 to new22 are 1 to 22 minutes old, and old1 to old3 are ten days and a few minutes
        // old. That gives 25 entries at 20 per page: page 1 holds new1 to new20, newest first, and
        // page 2 holds new21, new22 and the old ones.
        for (int i = 1; i <= 22; i++) {
            entry("/rest/new" + i, i * 60_000L);
        }
        for (int i = 1; i <= 3; i++) {
            entry("/rest/old" + i, 10 * DAY + i * 60_000L);
        }
        String first = page("");
        assertTrue(first.contains("25 entries, page 1 of 2."), first);
        assertTrue(first.indexOf("/rest/new1<") < first.indexOf("/rest/new20<"));
        assertFalse(first.contains("/rest/new21<"));

        String second = page("?currentIndex=2");
        assertTrue(second.contains("25 entries, page 2 of 2."), second);
        assertTrue(second.contains("/rest/new21<") && second.contains("/rest/new22<") && second.contains("/rest/old3<"));
        assertFalse(second.contains("/rest/new20<"));

        // A 7-day period drops the three old entries, giving 22 entries and still 2 pages, with
        // only new21 and new22 on page 2; currentIndex counts from 1.
        String week = page("?filterLogsByPeriod=7&currentIndex=2");
        assertTrue(week.contains("22 entries, page 2 of 2."), week);
        assertTrue(week.contains("/rest/new22<") && !week.contains("/rest/old"), week);
        assertTrue(week.contains("<option value=\"7\" selected>"));
    }

    @Test
    void savedDeletionSettingsRescheduleTheJobThatDeletesOldThenExcessEntries() throws Exception {
        // Six recent entries and three that are six days old.
        for (int i = 1; i <= 6; i++) {
            entry("/rest/new" + i, i * 60_000L);
        }
        for (int i = 1; i <= 3; i++) {
            entry("/rest/old" + i, 6 * DAY + i * 60_000L);
        }
        // Keeping 5 past days deletes the three six-day-old entries and leaves 6. A limit of 4
        // then keeps the newest four, new1 to new4, and drops new5 and new6.
        String kept = deleteWith("5", "100");
        assertTrue(kept.contains("6 entries") && !kept.contains("/rest/old"), kept);
        assertTrue(kept.contains("name=\"pastDays\" size=\"4\" value=\"5\"")
                && kept.contains("name=\"numberOfEntries\" size=\"6\" value=\"100\""), "the page shows the stored values");

        kept = deleteWith("5", "4");
        assertTrue(kept.contains("4 entries") && kept.contains("/rest/new4<") && !kept.contains("/rest/new5<"), kept);

        // A non-numeric pastDays is refused with 403, as is any save by a non-admin.
        HttpResponse<String> refused = post(PAGE, as("admin"), Map.of("pastDays", "five", "numberOfEntries", "4"));
        assertEquals(403, refused.statusCode());
        assertEquals(403, post(PAGE, as("bob"), Map.of("pastDays", "5", "numberOfEntries", "4")).statusCode());
    }

    /** Saves the deletion settings and gives the page once the rescheduled job has run. */
    private String deleteWith(String pastDays, String numberOfEntries) throws Exception {
        // After a save with the success text, polls the listing up to 100 times, 50 ms apart
        // (about 5 seconds), until it reports the job scheduled. It then returns a fresh copy of
        // the page, or fails when time runs out.
        HttpResponse<String> saved = post(PAGE, as("admin"), Map.of("pastDays", pastDays, "numberOfEntries", numberOfEntries));
        assertEquals(200, saved.statusCode());
        assertTrue(saved.body().contains("Saved Successfully."), saved.body());
        for (int i = 0; i < 100; i++) {
            if (page("").contains("deletion job scheduled: true")) {
                return page("");
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the deletion job did not run");
    }
}
