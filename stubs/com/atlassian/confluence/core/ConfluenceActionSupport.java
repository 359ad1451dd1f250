package com.atlassian.confluence.core;

import com.atlassian.confluence.themes.ThemeHelper;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.webwork.ServletActionContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import host.Host;

/**
 * Stand-in of Confluence's page action base for running the plug-in without Confluence. The host runs
 * {@link #validate()}, then {@link #execute()} unless action errors were added (then {@link #INPUT}).
 */
public class ConfluenceActionSupport {

    public static final String SUCCESS = "success";
    public static final String INPUT = "input";
    public static final String ERROR = "error";

    private final List<String> actionErrors = new ArrayList<>();
    private final List<String> actionMessages = new ArrayList<>();

    /** Texts come from the host's i18n resolver. */
    public ThemeHelper getHelper() {
        return key -> Host.get(I18nResolver.class).getText(key);
    }

    public void addActionError(String error) {
        actionErrors.add(error);
    }

    /** Keeps the message; the arguments (how Confluence styles it) are not shown. */
    public void addActionMessage(String message, Object... args) {
        actionMessages.add(message);
    }

    public List<String> getActionErrors() {
        return actionErrors;
    }

    public List<String> getActionMessages() {
        return actionMessages;
    }

    public boolean hasActionErrors() {
        return !actionErrors.isEmpty();
    }

    public HttpServletRequest getCurrentRequest() {
        return ServletActionContext.getRequest();
    }

    public void validate() {
        doValidate();
    }

    protected void doValidate() {
    }

    public String execute() throws Exception {
        return SUCCESS;
    }
}
