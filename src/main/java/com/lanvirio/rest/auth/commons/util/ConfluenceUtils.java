/*
 * Confluence implementation of PlatformUtils: it resolves the site base URL, emails a user their
 * API key through the mail task queue and streams the Confluence application log as a download.
 * Its collaborators are pulled from the Spring ContainerManager by component name when the object
 * is built, so both constructors end up with the same user accessor, task manager and bootstrap
 * manager. Failures in mailing and log download are caught and logged at debug level instead of
 * being thrown.
 */
package com.lanvirio.rest.auth.commons.util;

import com.atlassian.confluence.security.websudo.WebSudoManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.spring.container.ContainerManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceUtils implements PlatformUtils {

	public static Logger LOGGER = LoggerFactory.getLogger(ConfluenceUtils.class);
	private WebSudoManager webSudoManager;
	/**
	 * These fields are looked up by bean name at field initialization, which runs before either
	 * constructor body.
	 */
	private UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
	private MultiQueueTaskManager taskManager = (MultiQueueTaskManager) ContainerManager.getComponent("taskManager");
	private BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
	

	public ConfluenceUtils() {
	}

	/**
	 * Only webSudoManager comes from the arguments; taskManager keeps the value from the container
	 * lookup above.
	 */
	public ConfluenceUtils(WebSudoManager webSudoManager, MultiQueueTaskManager taskManager) {
		this.webSudoManager = webSudoManager;
	}

	@Override
	public String getBaseUrl() {
		// The settings manager is fetched from the container on each call instead of being held in
		// a field.
		SettingsManager settingsManager = (SettingsManager)ContainerManager.getComponent("settingsManager");
		return settingsManager.getGlobalSettings().getBaseUrl();
	}

	@Override
	public void enforceWebsudo(HttpServletRequest request, HttpServletResponse response) {

	}

	@Override
	public void sendAPIKeyByEmail(String apiKey, String username) {
		try{
			// The cast requires the user accessor to return a ConfluenceUserImpl. A null result or
			// another user type throws, and the catch below handles it.
			ConfluenceUserImpl user = (ConfluenceUserImpl) userAccessor.getUserByName(username);
			String userEmail = user.getEmail();
			LOGGER.debug("user email = "+userEmail);
			String subject = "API Key for your Confluence REST APIs";
			String message = apiKey+" is your API Key for Confluence";
			Email email = new Email(userEmail)
					.setSubject(subject)
					.setBody(message);
			SingleMailQueueItem mailQueueItem = new SingleMailQueueItem(email);
			// The intersection cast makes the method reference a Task that is also Serializable,
			// so the queue can hold it. The mail is sent later, when the mail queue runs the task,
			// not here.
			taskManager.addTask("mail", (Task & Serializable) mailQueueItem::send);

			// This is reached once the task is queued; delivery itself happens afterwards.
			LOGGER.debug("Mail sent successfully");
		} catch(Exception e){
			LOGGER.debug("Could not send the email with exception : "+e);
			e.printStackTrace();
		}
	}

	@Override
	public void downloadDebugLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		
		LOGGER.debug("inside debug logs confluence utils");
		try {
			
			// The log file is found in two steps. First comes a directory named logs directly
			// under the local home, then a file named atlassian-confluence.log inside it.
			File dataFolder = bootstrapManager.getLocalHome();
			File logsFolder = null;
			File confluenceLogFile = null;
			for (File f : dataFolder.listFiles()) {
				if (f.isDirectory() && StringUtils.equals(f.getName(), "logs")) {
					logsFolder = f;
					break;
				}
			}
			
			// If no logs directory was found, logsFolder is still null here and the loop throws.
			// That, like a missing log file, ends in the 500 response from the catch.
			for(File f:logsFolder.listFiles()){
				 if(f.isFile() && StringUtils.equals(f.getName(), "atlassian-confluence.log")){
					 confluenceLogFile = f;
					 break;
				 }
			}
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + "atlassian-confluence.log" + "\"");
	        resp.setHeader("Cache-Control", "max-age=0");
	        resp.setHeader("Pragma", "");
	        resp.setContentType("text/plain");
	        // Copy the file to the output stream
	        FileUtils.copyFile(confluenceLogFile, resp.getOutputStream());		
		} catch (Exception e) {
			LOGGER.debug("Exception Occured in Confluence Uitls"+e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}
}
