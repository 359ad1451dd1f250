/*
 * Admin servlet that shows and saves the REST API user-restriction settings: which groups may call
 * the API, which get read-only access and which may generate tokens. GET and POST both require a
 * logged-in administrator and a live WebSudo session before they touch any settings. GET copies
 * the current values from MoRESTAuthSettings into a Velocity context and renders
 * vm/userrestriction.vm. POST reads the form parameters, rejects any enabled option that has no
 * groups, turns each select2 string into a list and hands everything to MoRESTPluginHandler in one
 * save call.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoOfflineLicenseHandler;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.MoRESTUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoUserRestriction extends HttpServlet{
	private static final Logger LOGGER = LoggerFactory.getLogger(MoUserRestriction.class);
	private final TemplateRenderer templateRenderer;
	private final UserManager userManager;
	private final LoginUriProvider loginUriProvider;
	private final WebSudoManager webSudoManager;
	private final MoRESTPluginHandler restPluginHandler;
	private MoOfflineLicenseHandler moOfflineLicenseHandler;
	private final I18nResolver i18nResolver;
	private final MoRESTAuthSettings settings;
	public MoUserRestriction(TemplateRenderer templateRenderer, UserManager userManager,
			LoginUriProvider loginUriProvider, WebSudoManager webSudoManager, MoRESTPluginHandler restPluginHandler, MoOfflineLicenseHandler moOfflineLicenseHandler, I18nResolver i18nResolver, MoRESTAuthSettings settings) {
		this.templateRenderer = templateRenderer;
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.webSudoManager = webSudoManager;
		this.restPluginHandler = restPluginHandler;
		this.moOfflineLicenseHandler = moOfflineLicenseHandler;
		this.i18nResolver = i18nResolver;
		this.settings = settings;
	}
	
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Anonymous users and non-admins are both sent to login. The null check must come first
		// because isAdministrator dereferences the remote user without checking it.
		UserProfile user = userManager.getRemoteUser();
		if (user == null || !isAdministrator()) {
			redirectToLogin(req, resp);
        } else{
        	// willExecuteWebSudoRequest throws when the admin has no current WebSudo session. The
        	// handler then lets enforceWebSudoProtection answer the request and returns, so no
        	// page is rendered underneath it.
        	try {
                webSudoManager.willExecuteWebSudoRequest(req);
            }
            catch (WebSudoSessionException e) {
            	LOGGER.debug("admin session expired. Redirecting for websudo protection");
                webSudoManager.enforceWebSudoProtection(req, resp);
                return;
            }
        	Map<String, Object> context = new HashMap<String, Object>();
			context.put("req",req);
			
			// Each list goes into the context under two keys, such as groups and groupList, so the
			// template can refer to it by either name.
			context.put("restrictGroupEnabled", settings.getRestrictGroupEnabled());
			context.put("group", settings.getGroup());
			// These casts require the settings getters to return ArrayList instances; any other
			// List type would throw ClassCastException here.
			List<String> groupList = (ArrayList<String>) settings.getGroups();
			context.put("groups", groupList);
			context.put("groupList", groupList);
			
			context.put("readOnlyGroupsEnabled", settings.getReadOnlyGroupsEnabled());
			List<String> readOnlyGroupsList = (ArrayList<String>) settings.getReadOnlyGroups();
			context.put("readOnlyGroups", readOnlyGroupsList);
			context.put("readOnlyGroupsList", readOnlyGroupsList);
			
			context.put("restrictTokenGenerationGroupEnabled", settings.getRestrictTokenGenerationGroupEnabled());
			List<String> restrictTokenGenerationGroupsList = (ArrayList<String>) settings.getRestrictTokenGenerationGroups();
			context.put("restrictTokenGenerationGroupsList", restrictTokenGenerationGroupsList);
			
			context.put("oauthType", settings.getOauthTokenType());
			context.put("isDatacenter", settings.isDatacenter());
		
			// The content type is set before the writer is fetched, so the writer encodes the
			// rendered page as UTF-8.
			resp.setContentType("text/html;charset=utf-8");
			templateRenderer.render("vm/userrestriction.vm", context, resp.getWriter());
        }
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		UserProfile user = userManager.getRemoteUser();
		// Unlike GET, a POST from an anonymous user or a non-admin gets a 403 with a localized
		// message instead of a login redirect.
		if (user == null || !isAdministrator()) {
			MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.forbidden"));
			return;
		}
		try {
			webSudoManager.willExecuteWebSudoRequest(req);
		} catch (WebSudoSessionException e) {
			LOGGER.debug("admin session expired. Redirecting for websudo protection");
			webSudoManager.enforceWebSudoProtection(req, resp);
			return;
		}
		// BooleanUtils.toBoolean accepts values such as true, on or yes in any case, and a missing
		// parameter gives false. For example, an unchecked checkbox that is not submitted leaves
		// its option disabled.
		Boolean restrictGroupEnabled = BooleanUtils.toBoolean(req.getParameter("restrictGroupEnabled"));
		Boolean readOnlyGroupsEnabled = BooleanUtils.toBoolean(req.getParameter("readOnlyGroupsEnabled"));
		Boolean restrictTokenGenerationGroupEnabled = BooleanUtils.toBoolean(req.getParameter("restrictTokenGenerationGroupEnabled"));
		
		String group = req.getParameter("group");
		String groups = req.getParameter("groups");
		String readOnlyGroups = req.getParameter("readOnlyGroups");
		String restrictTokenGenerationGroups = req.getParameter("restrictTokenGenerationGroups");
		
		List<String> groupList = new ArrayList<String>();
		List<String> readOnlyGroupsList = new ArrayList<String>();
		List<String> restrictTokenGenerationGroupsList = new ArrayList<String>();
		
		// An enabled option needs its group string present and non-empty. The conversion below
		// runs whether or not the flag is on, so each group parameter is expected in every
		// submission.
		if (restrictGroupEnabled && groups.isEmpty()) {
			MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Select Groups to Allow Access to API");
			return;
		} 
		groupList.add(settings.getGroup());
		LOGGER.debug("Groups : " + groups);
		// The list is replaced by the parsed select2 value, so only the groups sent in the form
		// are saved.
		groupList = settings.convertSelect2StringToList(groups);

		if (readOnlyGroupsEnabled && readOnlyGroups.isEmpty()) {
			MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Select Groups to Enable Read-only Access");
			return;
		} 
		readOnlyGroupsList = settings.convertSelect2StringToList(readOnlyGroups);

		if (restrictTokenGenerationGroupEnabled && restrictTokenGenerationGroups.isEmpty()) {
			MoHttpUtils.sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Select Groups to Allow Token Generation");
			return;
		}
		restrictTokenGenerationGroupsList = settings.convertSelect2StringToList(restrictTokenGenerationGroups);

		
		// All three flags and lists are saved in one call, and the single group parameter is
		// passed unparsed. Nothing is written to the response on success.
		restPluginHandler.saveUserRestrictionSettings(restrictGroupEnabled, readOnlyGroupsEnabled, group, groupList, readOnlyGroupsList, restrictTokenGenerationGroupEnabled, restrictTokenGenerationGroupsList);
	}
	
	/**
	 * Looks up the remote user again instead of taking it as a parameter, so callers must already
	 * have ruled out a null user.
	 */
	private boolean isAdministrator(){
		UserProfile userProfile = userManager.getRemoteUser();
		return (userManager.isAdmin(userProfile.getUserKey()));
	}
		
	private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The login URI carries the current request URI so that login can send the user back here.
		// The string goes through MoRESTUtils.sanitizeText before it is used as the redirect
		// target.
		String LoginUri = MoRESTUtils.sanitizeText(loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());
		resp.sendRedirect(LoginUri);
    }
}
