/*
 * Serves an HTML instructions page by rendering a fixed template with a context map built fresh on
 * each GET request. The page's base URL comes from a PlatformUtils object that UtilDecisionHandler
 * picks using the localized text of the "my.plugin.name" key. The message field, its accessors and
 * the sorted provider list are not used by doGet, which renders the same context every time.
 */
package com.lanvirio.rest.auth.action;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.rest.auth.commons.handler.UtilDecisionHandler;
import com.lanvirio.rest.auth.commons.util.MoPluginConstants;
import com.lanvirio.rest.auth.commons.util.PlatformUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoInstructionsAction extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoInstructionsAction.class);
    private static final String INSTRUCTION_VM_PATH = "/vm/instructions.vm";
    private final TemplateRenderer renderer;
    private I18nResolver i18nResolver;
    /**
     * Public and mutable, but never read while rendering, because initializeForm always puts an
     * empty "message" into the context.
     */
    public String message="";

    public MoInstructionsAction( TemplateRenderer renderer,
                                     I18nResolver i18nResolver) {
        this.renderer = renderer;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The charset has to be set before getWriter is called, or the writer will not encode the
        // page as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        renderer.render(INSTRUCTION_VM_PATH, initializeForm(), response.getWriter());
    }
    /**
     * A new map is built on each call, so requests share no template state; "contextPath" holds
     * the platform base URL, and both message keys start out empty.
     */
    private HashMap<String, Object> initializeForm() {
        LOGGER.debug("inside initializeOAuthConfig");
        HashMap<String, Object> context = new HashMap<>();
        PlatformUtils platformUtils = UtilDecisionHandler.getPlatFormUtils(i18nResolver.getText("my.plugin.name"));
        context.put("contextPath", platformUtils.getBaseUrl());
        context.put("errorMessage", "");
        context.put("message", "");
        return context;
    }
    /**
     * Lists the names of every Providers constant in natural String order, which is
     * case-sensitive, so any name starting with an uppercase letter sorts ahead of a lowercase
     * one.
     */
    public List<String> getOauthProviders() {
        List<String> oauthProviders = new ArrayList<>();
        for(MoPluginConstants.Providers provider : MoPluginConstants.Providers.values()) {
            oauthProviders.add(provider.getName());
        }
        Collections.sort(oauthProviders);    // get sorted providers string
        return oauthProviders;
    }

    public static String getInstructionVmPath() {
        return INSTRUCTION_VM_PATH;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
