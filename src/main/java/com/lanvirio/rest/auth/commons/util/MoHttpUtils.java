package com.lanvirio.rest.auth.commons.util;

import com.google.gson.JsonObject;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.exceptions.MoPluginException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP helpers: answers to the browser and calls to the OAuth provider.
 */
public class MoHttpUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoHttpUtils.class);
    /**
     * Ten seconds each: for connecting, and for every read of the answer.
     */
    private static final int TIMEOUT = 10000;
    private MoRESTAuthSettings settings;

    public MoHttpUtils(MoRESTAuthSettings settings) {
        this.settings = settings;
    }

    /**
     * The request's full URL with its query, so the login page can send the user back to it.
     */
    public static URI getUri(HttpServletRequest request) {
        // getRequestURL gives a new buffer, so appending the query leaves the request unchanged.
        StringBuffer builder = request.getRequestURL();
        if (StringUtils.isNotBlank(request.getQueryString())) {
            builder.append("?").append(request.getQueryString());
        }
        // A query that is not valid URI syntax makes URI.create throw IllegalArgumentException.
        return URI.create(builder.toString());
    }

    /**
     * Answers with the status and a JSON body {"error": message}.
     */
    public static void sendError(HttpServletResponse response, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        // JsonObject escapes the message, so quotes in it keep the body valid JSON.
        write(response, status, "application/json", error.toString());
    }

    public static void sendResponse(HttpServletResponse response, JsonObject json) throws IOException {
        write(response, HttpServletResponse.SC_OK, "application/json", json.toString());
    }

    public static void sendResponse(HttpServletResponse response, String message) throws IOException {
        write(response, HttpServletResponse.SC_OK, "text/plain", message);
    }

    private static void write(HttpServletResponse response, int status, String contentType, String body) throws IOException {
        response.setStatus(status);
        response.setContentType(contentType + ";charset=utf-8");
        // A null body is written as an empty one.
        response.getOutputStream().write(StringUtils.defaultString(body).getBytes(StandardCharsets.UTF_8));
        response.getOutputStream().flush();
    }

    /**
     * GETs the url with the params added to its query and gives the body. A failed call or a
     * status other than 2xx throws MoPluginException.
     */
    public static String sendGetRequest(String url, Map<String, String> params, Map<String, String> headers) {
        try {
            String target = url;
            if (params != null && !params.isEmpty()) {
                // "/userinfo?a=1" with params {b: "c d"} becomes "/userinfo?a=1&b=c+d".
                target += (url.contains("?") ? "&" : "?") + formEncode(params);
            }
            HttpURLConnection connection = open(target, "GET", headers);
            int status = connection.getResponseCode();
            String body = read(connection, status);
            // A non-2xx status logs the body and throws, so callers only ever get a 2xx body.
            if (status < 200 || status > 299) {
                LOGGER.error("GET " + url + " answered " + status + ": " + body);
                throw new MoPluginException(MoPluginException.PluginErrorCode.UNKNOWN);
            }
            return body;
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.error("GET " + url + " failed: " + e);
            throw new MoPluginException(MoPluginException.PluginErrorCode.UNKNOWN);
        }
    }

    /**
     * POSTs the params form-encoded and gives the body whatever the status, since OAuth endpoints
     * report errors as JSON. Only a failed call throws MoPluginException.
     */
    public static String sendPostRequest(String url, Map<String, String> params, Map<String, String> headers) {
        try {
            HttpURLConnection connection = open(url, "POST", headers);
            // This is set after the passed-in headers, so it replaces any Content-Type among them.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            // The body stream is closed before getResponseCode, which then sends the request and
            // reads the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formEncode(params).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String body = read(connection, status);
            LOGGER.debug("POST " + url + " answered " + status);
            return body;
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.error("POST " + url + " failed: " + e);
            throw new MoPluginException(MoPluginException.PluginErrorCode.UNKNOWN);
        }
    }

    /**
     * Asks a userinfo endpoint about a bearer token. An endpoint ending in "=" (Slack, Facebook)
     * takes the token in its query as well.
     */
    static String sendUserInfoRequest(String endpoint, String token) {
        // For "...?access_token=" the token is appended URL-encoded. The Bearer header is sent in
        // both cases.
        String url = StringUtils.endsWith(endpoint, "=") ? endpoint + encode(token) : endpoint;
        return sendGetRequest(url, null, Map.of("Authorization", "Bearer " + token, "Accept", "application/json"));
    }

    private static HttpURLConnection open(String url, String method, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        return connection;
    }

    private static String read(HttpURLConnection connection, int status) throws IOException {
        // Above 299 the error stream is read, and it may be null. A 1xx status still reads the
        // input stream.
        InputStream stream = status > 299 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private static String formEncode(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append("&");
            }
            // A null value is encoded as an empty one, for example "code=".
            form.append(encode(param.getKey())).append("=").append(encode(param.getValue()));
        }
        return form.toString();
    }

    private static String encode(String value) {
        // Form encoding turns a space into "+" and not "%20".
        return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }

    /**
     * Masks the three middle characters of a token for the log; a token of three characters or
     * fewer is masked whole.
     */
    public String screenAuthorizationToken(String token) {
        // A null token throws NullPointerException here.
        if (token.length() <= 3) {
            token = token.replaceAll(".", "*");
        } else {
            StringBuilder sb = new StringBuilder(token);
            // For "abcdefg" (7 characters) the middle is 3, giving "ab***fg". For "abcd" it is 2,
            // giving "a***". At least 4 characters keep middle + 1 inside the string.
            int midAuthorizationToken = token.length() / 2;
            sb.setCharAt(midAuthorizationToken, '*');
            sb.setCharAt(midAuthorizationToken - 1, '*');
            sb.setCharAt(midAuthorizationToken + 1, '*');
            token = sb.toString();
        }
        return token;
    }

    /**
     * The configured userinfo endpoint's answer to the bearer token, or "verificationFailed" when
     * the provider refuses it.
     */
    public String verifyToken(String token) {
        try {
            // Only MoPluginException is turned into "verificationFailed"; any other exception
            // reaches the caller.
            return sendUserInfoRequest(settings.getIntrospectionEndpoint(), token);
        } catch (MoPluginException e) {
            LOGGER.error("Token verification failed");
            return "verificationFailed";
        }
    }
}
