/*
 * Bitbucket's implementations of the platform hooks: reading the configured base URL, emailing an
 * API key to a named user, and streaming the server log file as a download. Each method looks up
 * the host service it needs through ComponentLocator when called, and no state is shared between
 * calls except the static logger.
 */
package com.lanvirio.rest.auth.commons.util;

import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketUtils implements PlatformUtils {

    public static Logger LOGGER = LoggerFactory.getLogger(BitbucketUtils.class);

    @Override
    public String getBaseUrl() {
        ApplicationPropertiesService propertiesService = ComponentLocator.getComponent(ApplicationPropertiesService.class);
        URI baseUrl = propertiesService.getBaseUrl();
        // requireNonNull throws NullPointerException when no base URL is configured, so callers
        // never receive null.
        return Objects.requireNonNull(baseUrl).toString();
    }

    @Override
    public void enforceWebsudo(HttpServletRequest request, HttpServletResponse response) {
        //do nothing
    }

    @Override
    public void sendAPIKeyByEmail(String apiKey, String username) {
        // Every failure is caught and only logged at debug, including getEmailAddress throwing on
        // a null user, so the caller gets no sign that the mail was not sent.
        try {
            ApplicationUser user = ComponentLocator.getComponent(UserService.class).getUserByName(username);
            String userEmail = user.getEmailAddress();
            LOGGER.debug("user email = " + userEmail);
            MailMessage message = new MailMessage.Builder()
                    .to(userEmail)
                    .subject("API Key for your Bitbucket REST APIs")
                    .text(apiKey + " is your API Key for Bitbucket")
                    .build();
            ComponentLocator.getComponent(MailService.class).submit(message);
        } catch (Exception e) {
            LOGGER.debug("Could not send the mail with exception = " + e);
        }
    }

    @Override
    public void downloadDebugLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            StorageService storageService = ComponentLocator.getComponent(StorageService.class);
            // The file sits in the host's log directory, and the same fixed name is reused as the
            // download filename below.
            File bitbucketLogFile = storageService.getLogDir().resolve("atlassian-bitbucket.log").toFile();
            // Headers are set before any bytes are copied, since they cannot be changed once
            // output has been written.
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + "atlassian-bitbucket.log" + "\"");
            resp.setHeader("Cache-Control", "max-age=0");
            resp.setHeader("Pragma", "");
            resp.setContentType("text/plain");
            FileUtils.copyFile(bitbucketLogFile, resp.getOutputStream());
        } catch (Exception e) {
            LOGGER.debug("exception occurred while downloading the file = " + e);
            // Any lookup, header or copy failure is turned into a 500 status for the client.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
