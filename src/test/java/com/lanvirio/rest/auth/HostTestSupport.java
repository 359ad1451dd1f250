package com.lanvirio.rest.auth;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants;

import host.ConfluenceHost;
import host.Host;
import host.HostPluginLicenseManager;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

/**
 * Starts the host stand-in with the plug-in once for all tests, on a free port with a fresh home
 * folder, and sends requests to it over HTTP.
 */
abstract class HostTestSupport {

    /**
     * Redirects are never followed, so tests can assert 302 and the Location header.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private static ConfluenceHost host;

    @BeforeAll
    static synchronized void startHost() throws Exception {
        // host is static and the method synchronized, so the host starts once per JVM for all test
        // classes. host.home must be set before start.
        if (host == null) {
            System.setProperty("host.home", Files.createTempDirectory("confluence-home").toString());
            // Port 0 picks a free port.
            host = ConfluenceHost.start(0);
        }
    }

    /** Each test starts from unset plug-in settings and no licence. */
    @BeforeEach
    void resetSettings() {
        // Only the keys in SettingsConstants are removed. Tokens stored under other keys or in
        // ActiveObjects outlive this reset.
        for (MoPluginConstants.SettingsConstants key : MoPluginConstants.SettingsConstants.values()) {
            component(PluginSettingsFactory.class).createGlobalSettings().remove(key.getKey());
        }
        licensed(false);
    }

    static <T> T component(Class<T> type) {
        return Host.get(type);
    }

    /** Gives the plug-in a valid UPM licence (the test's own call), or takes it away. */
    static void licensed(boolean on) {
        // null takes the licence away. The valid licence expires a year from now.
        component(HostPluginLicenseManager.class).setLicense(on ? new PluginLicense() {
            public boolean isValid() { return true; }
            public Option<String> getError() { return Option.none(); }
            public Option<Integer> getEdition() { return Option.some(50); }
            public boolean isEvaluation() { return false; }
            public Option<DateTime> getExpiryDate() { return Option.some(DateTime.now().plusYears(1)); }
        } : null);
    }

    /** Runs the calls with the JVM, and so the host, in a German locale. */
    static void inGerman(Executable calls) throws Throwable {
        // The default locale is JVM-wide, so it is restored in finally even when a call fails.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            calls.execute();
        } finally {
            Locale.setDefault(before);
        }
    }

    static String url(String path) {
        return Host.baseUrl() + path;
    }

    static String basic(String user, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    /** The user's own password from the host's user file, as HTTP Basic. */
    static String as(String user) {
        return basic(user, Host.user(user).password);
    }

    static String form(Map<String, String> fields) {
        return fields.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /** Sends a request; authorization may be null, a body makes it a form post unless a content type is given. */
    static HttpResponse<String> send(String method, String path, String authorization, String body,
                                     String... headers) throws Exception {
        // An absolute URL is used as given, and a path is put after the host's base URL.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : url(path)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        // Form encoding is set only when there is a body and no headers are given. Given headers
        // take its place.
        if (body != null && headers.length == 0) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        if (headers.length > 0) {
            // The headers come as name/value pairs.
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path, String authorization) throws Exception {
        return send("GET", path, authorization, null);
    }

    static HttpResponse<String> post(String path, String authorization, Map<String, String> fields) throws Exception {
        return send("POST", path, authorization, form(fields));
    }

    /** The user the response's session logs in, as the managetokens page names them; null for none. */
    static String sessionUser(HttpResponse<String> response) throws Exception {
        // Only the name=value of the first Set-Cookie is kept. With no cookie, "none=" carries no
        // session and the page names no user.
        String cookie = response.headers().firstValue("Set-Cookie").orElse("none=").split(";")[0];
        String page = send("GET", "/plugins/servlet/restauth/managetokens", null, null, "Cookie", cookie).body();
        java.util.regex.Matcher user = java.util.regex.Pattern.compile("API tokens of (\\w+)").matcher(page);
        return user.find() ? user.group(1) : null;
    }
}
