/*
 * Jira implementation of PlatformUtils: it reads the base URL from the jira.baseurl application
 * property, enforces WebSudo through SAL, queues an API-key email on Jira's mail queue and streams
 * atlassian-jira.log from the home log directory. The JiraHome component is resolved when the
 * object is built. Exceptions from mailing and downloading are caught and logged at debug level.
 */
package com.lanvirio.rest.auth.commons.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraUtils implements PlatformUtils {

	public static Logger LOGGER = LoggerFactory.getLogger(JiraUtils.class);
	private WebSudoManager webSudoManager;
	private UserUtils userUtils;
	/**
	 * Resolved at field initialization, before either constructor body runs, so both constructors
	 * get it.
	 */
	private JiraHome jiraHome = ComponentAccessor.getComponent(JiraHome.class);

	public JiraUtils() {
	}

	public JiraUtils(WebSudoManager webSudoManager, UserUtils userUtils) {
		this.webSudoManager = webSudoManager;
		this.userUtils = userUtils;
	}

	@Override
	public String getBaseUrl() {
		return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
	}

	@Override
	public void enforceWebsudo(HttpServletRequest request, HttpServletResponse response) {
		// willExecuteWebSudoRequest throws when the admin has no current WebSudo session, and only
		// then does enforceWebSudoProtection act on the response. The method returns normally in
		// both cases.
		try {
			webSudoManager.willExecuteWebSudoRequest(request);
		} catch (WebSudoSessionException w) {
			LOGGER.debug("Enforcing Websudo Protection");
			webSudoManager.enforceWebSudoProtection(request, response);
		}
	}

	@Override
	public void sendAPIKeyByEmail(String apiKey, String username) {
		try {
			// Uses the static UserUtils lookup. If it yields null, getEmailAddress throws, and the
			// catch logs and swallows the error.
			ApplicationUser user = UserUtils.getUser(username);
			LOGGER.debug("user email = "+user);
	
			String userEmail = user.getEmailAddress();
	
			String subject = "API Key for your JIRA REST APIs";
			String message = apiKey + " is your API Key for JIRA";
	
			Email email = new Email(userEmail);
			email.setSubject(subject);
			email.setBody(message);
			// The mail is marked as text/html. Adding it to Jira's mail queue hands delivery off,
			// so this method returns before the mail is sent.
			email.setMimeType("text/html");
			SingleMailQueueItem mailItem = new SingleMailQueueItem(email);
			ComponentAccessor.getMailQueue().addItem(mailItem);
		}catch(Exception e) {
			LOGGER.debug("Cound not send the mail with exception = "+e);
			e.printStackTrace();
		}
	}

	@Override
	public void downloadDebugLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			// Only the top level of the log directory is searched, for a file named exactly
			// atlassian-jira.log. If none exists, jiraLogFile stays null, the copy throws and the
			// catch answers 500.
			File folder = jiraHome.getLogDirectory();
			
			File jiraLogFile = null;
			for(File f:folder.listFiles()){
				if(f.isFile() && StringUtils.equals(f.getName(), "atlassian-jira.log")){
					jiraLogFile = f;
					break;
				}
			}
			// Headers are set before any bytes are copied, because they cannot change once the
			// output is committed.
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + "atlassian-jira.log" + "\"");
	        resp.setHeader("Cache-Control", "max-age=0");
	        resp.setHeader("Pragma", "");
	        resp.setContentType("text/plain");
	        // Copy the file to the output stream
	        FileUtils.copyFile(jiraLogFile.getAbsoluteFile(), resp.getOutputStream());
		} catch (Exception e) {
			LOGGER.debug("exception occurred while downloading the file = "+e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}
}
