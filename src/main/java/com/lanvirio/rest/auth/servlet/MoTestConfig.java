/*
 * Serves an admin-only page for testing an API key against the Confluence group REST endpoint
 * built from the configured base URL. GET renders the vm/testconfig.vm template with placeholder
 * status and response values. POST reads the submitted key and token type and calls
 * sendGETRequest, which makes a live HTTP GET and returns the status and body as a two-element
 * list. It then renders the same template with those results. Both handlers check for an
 * administrator first: GET redirects to login, while POST answers with 403.
 */
package com.lanvirio.rest.auth.servlet;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoOfflineLicenseHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoTestConfig extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoTestConfig.class);

    private final TemplateRenderer templateRenderer;
    private MoOfflineLicenseHandler moOfflineLicenseHandler;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final I18nResolver i18nResolver;
    private MoRESTAuthSettings settings;
    private MoHttpUtils moHttpUtils;
    private String response;
    /**
     * Field initializers run before the constructor body, so the base URL is looked up once per
     * servlet instance through the container and is not refreshed if the setting changes later.
     */
    private final String URL = getBaseUrl() + "/rest/api/group";
    private boolean isDatacenter;

    public MoTestConfig(TemplateRenderer templateRenderer,MoOfflineLicenseHandler
             moOfflineLicenseHandler,UserManager userManager,
                        LoginUriProvider loginUriProvider, I18nResolver i18nResolver,
                        MoRESTAuthSettings settings, MoHttpUtils moHttpUtils){
        this.templateRenderer = templateRenderer;
        this.moOfflineLicenseHandler = moOfflineLicenseHandler;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.i18nResolver = i18nResolver;
        this.settings = settings;
        this.moHttpUtils = moHttpUtils;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("inside doGet of TestConfig");

        UserProfile user = userManager.getRemoteUser();
        // The null check has to come first, because isAdministrator dereferences the remote user's
        // profile and would fail for an anonymous request.
        if (user == null || !isAdministrator()) {
            redirectToLogin(req, resp);
            return;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("req", req);
        context.put("apiUrl", URL);
        context.put("isAdmin", isAdministrator());
        // The "--" placeholders let the template show empty status and response fields before any
        // test has been run.
        context.put("apistatus", "--");
        context.put("apiresponse", "--");
        context.put("oauthType", settings.getOauthTokenType());
        context.put("isDatacenter", settings.isDatacenter());
        resp.setContentType("text/html;charset=utf-8");
        templateRenderer.render("vm/testconfig.vm", context, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("inside doPost of TestConfig");
        UserProfile user = userManager.getRemoteUser();
        Map<String, Object> context = new HashMap<>();
        // POST returns 403 rather than redirecting, so a form submitted after the session expires
        // gets an error page, not the login page.
        if (user == null || !isAdministrator()) {
            MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.forbidden"));
            return;
        }

        String apiKey = req.getParameter("apikey");
        String tokenType = req.getParameter("tokenType");
        LOGGER.debug("tokenType = "+tokenType);
        if(apiKey.isEmpty()){
        }
        // When the hide-sensitive-information setting is on, only the screened form of the key
        // reaches the debug log.
        if(settings.getHideSensitiveInformation()){
            String screenedApiKey = moHttpUtils.screenAuthorizationToken(apiKey);
            LOGGER.debug("Api key is "+screenedApiKey);
        }
        else{
            LOGGER.debug("apikey = "+apiKey);
        }

        // The returned list always holds the status as a string at index 0 and the body at index
        // 1, including on the early-return and exception paths.
        List<String> response = sendGETRequest(apiKey,URL, tokenType);
        String apiResponse = response.get(1);
        // The check looks at the body text, not the status code, so any body containing "401" is
        // replaced by the friendly message.
        if(apiResponse.contains("401"))
        {
            apiResponse = "Invalid API KEY or the User is not Authenticated";
        }
        context.put("req", req);
        context.put("apiUrl",URL);
        context.put("apistatus",response.get(0));
        context.put("apiresponse",apiResponse);
        context.put("oauthType", settings.getOauthTokenType());
        context.put("isAdmin", isAdministrator());
        context.put("isDatacenter", settings.isDatacenter());
        resp.setContentType("text/html;charset=utf-8");
        templateRenderer.render("vm/testconfig.vm", context, resp.getWriter());
    }

    /**
     * Callers must already have confirmed that a remote user exists.
     */
    private boolean isAdministrator() {
        UserProfile userProfile = userManager.getRemoteUser();
        return userManager.isAdmin(userProfile.getUserKey());
    }

    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The current request URI is passed as the return target, so after login the user comes
        // back to this page; the resulting URI is sanitized before the redirect.
        String LoginUri = MoRESTUtils.sanitizeText(loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());
        resp.sendRedirect(LoginUri);
        return;
    }

    private List<String> sendGETRequest(String apiKey, String apiUrl, String tokenType) {
        // If the connection fails before a response code is read, this default 400 is what gets
        // reported, paired with an empty body.
        int status = HttpServletResponse.SC_BAD_REQUEST;
        StringBuffer responseContent = new StringBuffer();
        List<String> response = new ArrayList<>();
        // if token type is basic, encode the key
        if(tokenType.equals("basic")){
            // A key containing neither marker string is rejected without any network call, and 400
            // is returned with a hint to choose Bearer instead.
            if (!apiKey.contains("mo-api") && !apiKey.contains("mo-uni")){
                response.add(Integer.toString(status));
                response.add("Entered Key does not seem to be of the basic type, please try selecting Bearer as the token type");
                return response;
            }else {
                // Only keys that pass the marker check are Base64-encoded, using the platform
                // default charset from getBytes.
                apiKey = Base64.getEncoder().encodeToString(apiKey.getBytes());
            }
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(apiUrl);
            connection = (HttpURLConnection) url.openConnection();
            // The key goes out in the Bearer scheme for both token types; for the basic type, that
            // value is the Base64 text from above.
            connection.addRequestProperty("Authorization", "Bearer " + apiKey);
            connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:57.0) Gecko/20100101 Firefox/57.0");
            connection.setRequestMethod("GET");
            // A 10-second limit each for connecting and reading keeps a hung endpoint from
            // blocking the request thread indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            status = connection.getResponseCode();

            BufferedReader reader;
            // Any status above 299 has its body in the error stream. For example, a 404 is read
            // from getErrorStream, while a 200 comes from getInputStream.
            if (status > 299) {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }
            String line;
            // The lines are joined without their line breaks, so a multi-line body comes back as a
            // single string.
            while ((line = reader.readLine()) != null) {
                responseContent.append(line);
            }
            reader.close();
            LOGGER.debug("response = "+responseContent);
            LOGGER.debug("status = "+status);
        } catch (Exception e) {
            // Exceptions are only logged at debug level; the status and whatever content was read
            // before the failure still flow back to the caller.
            LOGGER.debug("Exception occurred in test config = "+e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        response.add(Integer.toString(status));
        response.add(responseContent.toString());
        return response;

    }

    public String getBaseUrl() {
        // Looks up the settings manager by bean name from the container rather than by injection,
        // and returns the global base URL.
        SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
        return settingsManager.getGlobalSettings().getBaseUrl();
    }
}
