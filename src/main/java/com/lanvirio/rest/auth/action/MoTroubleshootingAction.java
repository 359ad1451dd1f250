/*
 * Serves an HTML troubleshooting page by rendering a fixed template with a context map that is
 * rebuilt on each GET request. The base URL in that map comes from a PlatformUtils object that
 * UtilDecisionHandler chooses from the localized plugin-name text. The message and errorMessage
 * fields can be set through their accessors, but the rendered context never reads them.
 */
package com.lanvirio.rest.auth.action;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.rest.auth.commons.handler.UtilDecisionHandler;
import com.lanvirio.rest.auth.commons.util.PlatformUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTroubleshootingAction extends HttpServlet{
    private static Log LOGGER = LogFactory.getLog(MoTroubleshootingAction.class);
    private static final String TROUBLESHOOTING_VM_PATH = "/vm/troubleshooting.vm";
    private final TemplateRenderer renderer;
    /**
     * Not passed to the template, because initializeForm always sends an empty "message".
     */
    public String message = "";
    /**
     * A raw, untyped list that stays null until setErrorMessage is called, while the template gets
     * an empty string under "errorMessage" no matter what this holds.
     */
    public ArrayList errorMessage;
    private I18nResolver i18nResolver;

    public MoTroubleshootingAction(TemplateRenderer renderer,
                                   I18nResolver i18nResolver){
        this.renderer = renderer;
        this.i18nResolver = i18nResolver;
    }
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
        LOGGER.debug("OAuth Add IDP Configuration Servlet doGet() called...");

        // The content type and charset are set before getWriter so that the rendered output is
        // encoded as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        renderer.render(TROUBLESHOOTING_VM_PATH, initializeForm(), response.getWriter());
    }
    /**
     * Builds a new map on every request, with both message keys empty and "contextPath" set to the
     * platform base URL.
     */
    private HashMap<String, Object> initializeForm() {
        HashMap<String, Object> context = new HashMap<>();
        PlatformUtils platformUtils = UtilDecisionHandler.getPlatFormUtils(i18nResolver.getText("my.plugin.name"));
        context.put("message","");
        context.put("errorMessage","");
        context.put("contextPath" , platformUtils.getBaseUrl());
        return context;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ArrayList getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(ArrayList errorMessage) {
        this.errorMessage = errorMessage;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }
}
