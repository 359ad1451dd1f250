package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.mail.queue.MailQueue;

import host.Host;

/**
 * Stand-in of Jira's component accessor for running the plug-in without Jira: answers from the host's
 * registry (which holds no Jira services when the host is Confluence).
 */
public final class ComponentAccessor {

    private ComponentAccessor() {
    }

    public static <T> T getComponent(Class<T> type) {
        return Host.get(type);
    }

    public static ApplicationProperties getApplicationProperties() {
        return Host.get(ApplicationProperties.class);
    }

    public static MailQueue getMailQueue() {
        return Host.get(MailQueue.class);
    }
}
