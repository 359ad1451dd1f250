/*
 * Streams the stored REST API audit log to an administrator as a CSV download. doGet first
 * requires a logged-in admin, otherwise it redirects to the login page built from the current
 * request URI. For admins it writes one header record and then one row per audit entry. With no
 * logType parameter the rows come from the migrated AuditLog list; otherwise each stored string is
 * unquoted and parsed with Gson into an AuditLog. Any failure is logged and answered with status
 * 500 through sendErrorResponse.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.gson.Gson;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.dto.AuditLog;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoExportLogsServlet extends HttpServlet {
	private static final Logger LOGGER = LoggerFactory.getLogger(MoExportLogsServlet.class);

	/**
	 * Supplies both audit log lists that doGet can read, the migrated objects and the raw JSON
	 * strings.
	 */
	private final MoRESTAuthSettings settings;
	private final I18nResolver i18nResolver;
	private final UserManager userManager;
	private final LoginUriProvider loginUriProvider;


	public MoExportLogsServlet(MoRESTAuthSettings settings, UserManager userManager, LoginUriProvider loginUriProvider,I18nResolver i18nResolver) {
		this.settings = settings;
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.i18nResolver = i18nResolver;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {	
		UserProfile user = userManager.getRemoteUser();
		// The null check must come first: isAdministrator fetches the remote user again and
		// dereferences it, so the short-circuit keeps it from running for anonymous requests.
		if (user == null || !isAdministrator()) {
			redirectToLogin(request, response);
		} else {
			// The platform text becomes part of the download name, e.g. a value "Jira" gives
			// "./mO_Jira_REST_API_AuditLogs.csv".
			String platform = i18nResolver.getText("my.plugin.platform");
			try {
				// The printer wraps the response writer, so each record goes straight into the
				// response body in the default CSV format (comma separated, fields quoted when
				// needed).
				CSVPrinter printer = new CSVPrinter(response.getWriter(), CSVFormat.DEFAULT);
				Gson gson = new Gson();
				String fileName = "./mO_"+platform+"_REST_API_AuditLogs.csv";
				// The headers go before the rows, while the response is not yet committed.
				response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
				response.setHeader("Cache-Control", "max-age=0");
				// Only whether logType is blank matters, and its value is not read anywhere else;
				// absent, empty and whitespace-only values all select the migrated list.
				String logType = request.getParameter("logType");
				printer.printRecord("Username", "Date", "API URL", "Request Type", "Status");
				if (StringUtils.isBlank(logType)) {
					List<AuditLog> auditLogs = settings.getAuditLogsListAfterMigration();
					LOGGER.debug("Size of audit logs is "+auditLogs.size());
					for (AuditLog auditLog : auditLogs) {
						// Copies the timestamp into a new Date, so the cell holds that Date's
						// toString form.
						long timeInMilliSeconds = auditLog.getDate().getTime();
						Date auditLogCreation = new Date(timeInMilliSeconds);
						printer.printRecord(auditLog.getUsername(), auditLogCreation, auditLog.getApiUrl(),
								auditLog.getRequestType(), auditLog.getStatus());
					}
				}else {
					List<String> auditLogsList = settings.getAuditLogsList();
					for (String auditLogEntry : auditLogsList) {
						// strip the surrounding quotes of the stored JSON entry
						auditLogEntry = auditLogEntry.replaceAll("^\\\"|\\\"$", "");
						// Gson maps the JSON fields onto AuditLog; here the date is printed as
						// returned by getDate, without the copy the other branch makes.
						AuditLog auditLog = gson.fromJson(auditLogEntry, AuditLog.class);
						printer.printRecord(auditLog.getUsername(), auditLog.getDate(), auditLog.getApiUrl(),
								auditLog.getRequestType(), auditLog.getStatus());
					}
				}
				LOGGER.debug("Logs exported Successfully");
			} catch (Exception e) {
				// Any failure, including a malformed JSON entry, ends up here; the error body goes
				// to the writer the rows used.
				LOGGER.error("Exception Occurred while exporting logs = "+e);
				sendErrorResponse("Error occurred while exporting logs", response);
			}
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {

	}

	private boolean isAdministrator() {
		UserProfile userProfile = userManager.getRemoteUser();
		// Precondition: a remote user exists, which callers check before calling this, since a
		// null profile would throw here.
		return userManager.isAdmin(userProfile.getUserKey());
	}

	private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The current request URI is handed to the login provider so the login page can return to
		// it; the resulting URI passes through sanitizeText before the redirect.
		String LoginUri = MoRESTUtils.sanitizeText(loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());
		resp.sendRedirect(LoginUri);
	}

	/**
	 * Sets a 200 JSON response and writes the sanitized text as UTF-8, then closes the stream; if
	 * the sanitized text is null, only status and content type are set.
	 */
	private void sendSuccessFullResponse(String result,HttpServletResponse resp )throws IOException{
		result = MoRESTUtils.sanitizeText(result);
		resp.setContentType("application/json");
		resp.setStatus(HttpServletResponse.SC_OK);
		if (result != null) {
			resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
			resp.getOutputStream().close();
		}
	}

	/**
	 * Status and content type take effect only if the response is not yet committed; the message
	 * itself is plain text despite the JSON content type.
	 */
	private void sendErrorResponse(String errorMessages,HttpServletResponse resp) throws IOException{
		resp.setContentType("application/json");
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		resp.getWriter().write(errorMessages);
		resp.getWriter().close();
	}
}
