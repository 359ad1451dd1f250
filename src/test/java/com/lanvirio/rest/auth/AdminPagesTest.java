/*
 * Exercises the plug-in's admin endpoints over HTTP against a running host: the ajax servlet's
 * user and group lookups, its popup, logging and licence-warning switches, the troubleshooting
 * download and pages, and the offline licence upload. Each test starts from the settings and
 * licence reset inherited from HostTestSupport, so each test sets up the state it checks. For
 * example, the upload test turns debug logs on so that reading the licence file shows up in the
 * downloaded log. Saved switches are checked by reading rendered pages back, with checked()
 * finding which switches a page shows as on.
 */
package com.lanvirio.rest.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.lanvirio.rest.auth.commons.handler.MoOfflineLicenseHandler;

import host.Host;
import host.HostPluginLicenseManager;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/** The admin helpers of ajax, the troubleshooting pages and the offline licence upload. */
class AdminPagesTest extends HostTestSupport {

    /**
     * Every ajax() call is a GET to this path, with the action and its parameters in the query
     * string.
     */
    private static final String AJAX = "/plugins/servlet/restauth/ajax";
    /**
     * The provider page renders the debug-log and sensitive-information switches, so tests load it
     * to see what the ajax and troubleshoot calls saved.
     */
    private static final String PROVIDER = "/plugins/restauth/configureprovider.action";

    /**
     * Appends the query after action=, so callers pass the action name followed by any &name=value
     * pairs. The test fails unless the answer is 200, with the query as the message, and the raw
     * body is returned.
     */
    private static String ajax(String query) throws Exception {
        HttpResponse<String> answer = get(AJAX + "?action=" + query, as("admin"));
        assertEquals(200, answer.statusCode(), query);
        return answer.body();
    }

    /**
     * Matches a checkbox rendered as checked whose onchange handler calls the given ajax action.
     * The trailing & makes the action name end there, so enableDebugLogs cannot match a longer
     * action name that starts with it.
     */
    private static boolean checked(String page, String ajaxAction) {
        return Pattern.compile("checked onchange=\"[^\"]*action=" + ajaxAction + "&").matcher(page).find();
    }

    @Test
    void ajaxHelpersAnswerAndSave() throws Exception {
        // Searching "Ali" must give alice, with her display name, as the first result and leave
        // bob out, so the lookup filters on the term.
        String users = ajax("fetchUsers&search=Ali");
        assertTrue(users.startsWith("{\"results\":[{\"id\":\"alice\",\"text\":\"Alice Anders") && !users.contains("bob"), users);
        assertEquals("{\"results\":[{\"id\":\"developers\",\"text\":\"developers\"}]}", ajax("fetchGroups&search=dev"));
        // A "*" search lists every group, including the administrators' group.
        assertTrue(ajax("fetchGroups&search=*").contains("confluence-administrators"));

        // The popup appears on managetokens until disablePopUp is sent; loading the same page
        // afterwards shows it gone, so the choice is stored.
        assertTrue(get("/plugins/servlet/restauth/managetokens", as("admin")).body().contains("id=\"popup\""));
        assertEquals("success", ajax("disablePopUp&submitted=true"));
        assertFalse(get("/plugins/servlet/restauth/managetokens", as("admin")).body().contains("id=\"popup\""));

        // Debug logs are switched off and the provider page is loaded, after which the plug-in's
        // package logger is expected at INFO; neither call's answer is checked.
        ajax("enableDebugLogs&enableDebugLogs=false");
        get(PROVIDER, as("admin"));
        assertEquals(Level.INFO, Logger.getLogger("com.lanvirio.rest.auth").getLevel());
        // Switching debug on answers a quoted JSON string and raises the package logger to DEBUG
        // at once, without a page load.
        assertEquals("\"Changes Successful\"", ajax("enableDebugLogs&enableDebugLogs=true"));
        assertEquals(Level.DEBUG, Logger.getLogger("com.lanvirio.rest.auth").getLevel());
        ajax("enableSensitiveInformation&enableSensitiveInformation=true");
        String provider = get(PROVIDER, as("admin")).body();
        assertTrue(checked(provider, "enableDebugLogs") && checked(provider, "enableSensitiveInformation"), provider);

        // The per-test reset leaves no licence, and then getLicenseValidity answers an empty body.
        assertEquals("", ajax("getLicenseValidity"), "no licence, no warning");
        // A licence ending in ten days is reported as "expiring".
        component(HostPluginLicenseManager.class).setLicense(expiringIn(10));
        assertEquals("{\"validity\":\"expiring\"}", ajax("getLicenseValidity"));
        // This action goes as a form POST, whereas ajax() always sends GET.
        HttpResponse<String> hidden = post(AJAX, as("admin"), Map.of("action", "disableLicenseWarning", "licenseStatus", "expiring"));
        assertEquals("\"Changes Successful\"", hidden.body());
        // Hiding the warning for the "expiring" status silences it, but a licence past its expiry
        // is reported as "expired" again.
        assertEquals("", ajax("getLicenseValidity"));
        component(HostPluginLicenseManager.class).setLicense(expiringIn(-1));
        assertEquals("{\"validity\":\"expired\"}", ajax("getLicenseValidity"));

        // An unknown action on GET, and fetchUsers sent by POST, both get 405.
        assertEquals(405, get(AJAX + "?action=unknown", as("admin")).statusCode());
        assertEquals(405, post(AJAX, as("admin"), Map.of("action", "fetchUsers")).statusCode());
    }

    /**
     * A valid, non-evaluation licence with edition 50 that expires the given number of days from
     * now. A negative count gives one already past its expiry, e.g. -1 is yesterday, while isValid
     * still returns true.
     */
    private static PluginLicense expiringIn(int days) {
        return new PluginLicense() {
            public boolean isValid() { return true; }
            public Option<String> getError() { return Option.none(); }
            public Option<Integer> getEdition() { return Option.some(50); }
            public boolean isEvaluation() { return false; }
            public Option<DateTime> getExpiryDate() { return Option.some(DateTime.now().plusDays(days)); }
        };
    }

    @Test
    void troubleshootingDownloadsTheLogSavesTheSwitchAndShowsThePages() throws Exception {
        // downloadLogs serves the host's log file as an attachment named after it.
        HttpResponse<String> log = get("/plugins/servlet/restauth/troubleshoot?action=downloadLogs", as("admin"));
        assertEquals(200, log.statusCode());
        assertTrue(log.headers().firstValue("Content-Disposition").orElse("").contains("atlassian-confluence.log"));
        // The body holds the line the host writes with its own base URL, which shows it is the
        // running host's log.
        assertTrue(log.body().contains("Confluence host stand-in serves " + Host.baseUrl()), "the host's log file");
        // Other troubleshoot actions get 405, and a non-admin such as bob gets 403 both for the
        // download and for saving the switch.
        assertEquals(405, get("/plugins/servlet/restauth/troubleshoot?action=other", as("admin")).statusCode());
        assertEquals(403, get("/plugins/servlet/restauth/troubleshoot?action=downloadLogs", as("bob")).statusCode());
        assertEquals(403, post("/plugins/servlet/restauth/troubleshoot", as("bob"), Map.of("rest-api-enable-debug-logs", "true")).statusCode());
        // Settings are reset before each test, so debug logs start unchecked here.
        assertFalse(checked(get(PROVIDER, as("admin")).body(), "enableDebugLogs"));

        // The switch is on only while the field is posted, so a post with no fields turns debug
        // logs off again.
        post("/plugins/servlet/restauth/troubleshoot", as("admin"), Map.of("rest-api-enable-debug-logs", "true"));
        assertTrue(checked(get(PROVIDER, as("admin")).body(), "enableDebugLogs"));
        post("/plugins/servlet/restauth/troubleshoot", as("admin"), Map.of());
        assertFalse(checked(get(PROVIDER, as("admin")).body(), "enableDebugLogs"));

        // The troubleshooting page links the download with the host's absolute base URL.
        assertTrue(get("/plugins/servlet/restauth/troubleshooting", as("admin")).body()
                .contains("href=\"" + Host.baseUrl() + "/plugins/servlet/restauth/troubleshoot?action=downloadLogs\""));
        assertTrue(get("/plugins/servlet/restauth/instructions", as("admin")).body().contains("<h1>Setup instructions</h1>"));
        assertTrue(get("/plugins/servlet/restauth/apitokensinstructions", as("alice")).body()
                .contains(Host.baseUrl() + "/rest/api/space"));
        // The limits text is shown only to admins, both at the servlet URL and at the action URL
        // of this page.
        String limits = "Limits set on the";
        assertTrue(get("/plugins/servlet/restauth/configuretokenviarestapi", as("admin")).body().contains(limits));
        assertFalse(get("/plugins/servlet/restauth/configuretokenviarestapi", as("bob")).body().contains(limits));
        assertTrue(get("/plugins/restauth/configuretokenviarestapi.action", as("admin")).body().contains(limits));
        assertFalse(get("/plugins/restauth/configuretokenviarestapi.action", as("bob")).body().contains(limits));

        // appguides answers with a 302 whose Location holds the provider name, lower-cased, inside
        // the guide path.
        HttpResponse<String> guide = get("/plugins/servlet/restauth/appguides?oauthProvider=Okta", as("admin"));
        assertEquals(302, guide.statusCode());
        assertEquals("https://guides.example/rest-api-authentication-using-okta-as-oauth-provider",
                guide.headers().firstValue("Location").orElse(""));
    }

    @Test
    void uploadedOfflineLicenceIsCheckedAndRefused() throws Exception {
        // Turns debug logs on so the handler's reading of the uploaded file reaches the log
        // checked further down.
        ajax("enableDebugLogs&enableDebugLogs=true");
        String boundary = "licence-boundary";
        // A hand-built multipart body: a licenseFileSubmitted part set to true and a text file
        // part whose content is not a licence. Every line ends in CRLF, and the final boundary
        // carries the closing --.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"licenseFileSubmitted\"\r\n\r\ntrue\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"licenseFile\"; filename=\"licence.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nnot a licence\r\n--" + boundary + "--\r\n";
        // Passing the Content-Type with the boundary as an extra header stops send() from setting
        // the form-urlencoded type.
        HttpResponse<String> page = send("POST", "/plugins/restauth/licensing.action", as("admin"), body,
                "Content-Type", "multipart/form-data; boundary=" + boundary);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<p>Error: License Validation Failed</p>"), page.body());
        assertTrue(page.body().contains("Valid: false"));
        // After the refusal, the handler's stored offline key is still empty.
        assertEquals("", component(MoOfflineLicenseHandler.class).getOfflineLicenseKey(), "a refused key is not stored");
        assertTrue(get("/plugins/servlet/restauth/troubleshoot?action=downloadLogs", as("admin")).body()
                .contains("License Key read from uploaded file"), "the uploaded file was read and checked");

        // A plain GET of the licensing page, with no upload, shows no error.
        assertFalse(get("/plugins/restauth/licensing.action", as("admin")).body().contains("Error:"), "no upload, no check");
    }
}
