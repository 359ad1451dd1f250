/*
 * Renders and saves the IP restriction settings for administrators, behind the same admin and web
 * sudo gates as the global settings servlet. GET puts the enabled flag, the stored address list,
 * the data center flag and the OAuth token type into the context for vm/iprestriction.vm. POST
 * checks each indexed restrictedIP[i] parameter as either a CIDR range or a plain IP literal,
 * stops with a 403 at the first invalid one, and otherwise saves the flag and the trimmed list
 * through the plugin handler. A separate val parameter lets the page check one address without
 * saving anything.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.net.InetAddresses;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoOfflineLicenseHandler;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;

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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoIPRestriction extends HttpServlet{
    private static final Logger LOGGER = LoggerFactory.getLogger(MoUserRestriction.class);

    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final WebSudoManager webSudoManager;
    private final MoRESTPluginHandler restPluginHandler;
	private final I18nResolver i18nResolver;
	private final MoRESTAuthSettings settings;
	private MoOfflineLicenseHandler moOfflineLicenseHandler;

    public MoIPRestriction(TemplateRenderer templateRenderer, UserManager userManager, LoginUriProvider loginUriProvider, WebSudoManager webSudoManager, MoRESTPluginHandler restPluginHandler, I18nResolver i18nResolver,
                            MoRESTAuthSettings settings,MoOfflineLicenseHandler moOfflineLicenseHandler){
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.webSudoManager = webSudoManager;
        this.restPluginHandler = restPluginHandler;
        this.i18nResolver = i18nResolver;
        this.settings = settings;
        this.moOfflineLicenseHandler = moOfflineLicenseHandler;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        UserProfile user = userManager.getRemoteUser();
        if (user==null || !isAdministrator()) {
            //if user is not admin or not logged in then redirect to login page
            redirectToLogin(req,resp);
        }else {
            try {
                // A missing sudo session raises WebSudoSessionException; enforceWebSudoProtection
                // then answers the request and the page is not rendered.
                webSudoManager.willExecuteWebSudoRequest(req);
            }catch (WebSudoSessionException e) {
                LOGGER.debug("admin session expired. Redirecting for websudo protection");
                webSudoManager.enforceWebSudoProtection(req,resp);
                return;
            }
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("req",req);
            context.put("restrictIPEnabled",settings.getRestrictIPEnabled());
            context.put("restrictedIP", settings.getRestrictedIP());
            context.put("isDatacenter",settings.isDatacenter());
			context.put("oauthType",settings.getOauthTokenType());

            resp.setContentType("text/html;charset=utf-8");
            templateRenderer.render("vm/iprestriction.vm", context, resp.getWriter());


        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        UserProfile user = userManager.getRemoteUser();
        if (user == null || !isAdministrator()) {
            // An unauthorized POST gets a 403 rather than a redirect, before any parameter is
            // read.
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

        // A missing parameter gives false, and only words such as "true", "on" or "yes" give true.
        Boolean restrictIPEnabled = BooleanUtils.toBoolean(req.getParameter("restrictIPEnabled"));
        List<String> restrictedIP = new ArrayList<String>();
        // The form reports how many indexed fields it sent; a blank or missing count becomes "0",
        // so the loop reads nothing and an empty list is saved, while a non-numeric count makes
        // parseInt throw NumberFormatException and nothing is saved.
        int idTotalIPParameters = Integer.parseInt(StringUtils.defaultIfBlank(req.getParameter("idTotalIPParameters"),"0"));
        LOGGER.debug("idTotalIPParameters   "+idTotalIPParameters);
        String ipToValidate = req.getParameter("val");

        // verifyIp reports an invalid val by sending the 403 itself and returns nothing, so
        // control always continues to the loop below.
        verifyIp(ipToValidate, resp);

        for(int i=0;i<idTotalIPParameters;i++) {
            // Fields are read by index from 0 up to the count minus one, e.g. a count of 3 reads
            // restrictedIP[0], [1] and [2]; missing or empty fields are skipped, so gaps in the
            // numbering are tolerated.
            String ip = req.getParameter("restrictedIP[" + i + "]");
            if(StringUtils.isNotEmpty(ip)) {
                if(ip.contains("/")){
                    try{
                        new SubnetUtils(ip);
                    }catch(Exception e){
                        LOGGER.debug("Invalid Ip address ");
                        LOGGER.debug(e.getMessage());
                        MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.iprestriction"));
                        // An invalid entry gets an error response, and nothing is saved.
                        return;
                    }
                }else if(!InetAddresses.isInetAddress(ip)){
                    MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.iprestriction"));
                    return;
                }
                restrictedIP.add(ip.trim());
            }
        }

        // a single "val" parameter only validates an address; settings are saved only without it
        if (ipToValidate == null) {
            // Reached only when every non-empty entry passed validation, since any invalid one has
            // already returned.
            restPluginHandler.saveIPRestrictionSettings(restrictIPEnabled, restrictedIP);
        }
    }

    /**
     * Applies the same CIDR-or-literal check as the loop in doPost, sending a 403 with the
     * localized iprestriction message for a bad address; a null or empty value passes without any
     * response.
     */
    private void verifyIp(String ip, HttpServletResponse resp) throws IOException {
        if(StringUtils.isNotEmpty(ip)) {
            if(ip.contains("/")){
                try{
                    new SubnetUtils(ip);
                }catch(Exception e){
                    LOGGER.debug("Invalid Ip address ");
                    LOGGER.debug(e.getMessage());
                    MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.iprestriction"));
                }
            }else if(!InetAddresses.isInetAddress(ip)){
                MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.iprestriction"));
            }
        }

    }

    private boolean isAdministrator() {
        UserProfile userProfile = userManager.getRemoteUser();
        // Precondition: a remote user exists; callers check for null first.
        return userManager.isAdmin(userProfile.getUserKey());
    }

    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The current request URI is passed as the place the login page returns to.
        resp.sendRedirect(loginUriProvider.getLoginUri(MoHttpUtils.getUri(req)).toASCIIString());
    }
	

}
