package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

/**
 * Stand-in of Atlassian Mail's entry point for running the plug-in without Confluence.
 */
public final class MailFactory {

    private static final MailServerManager SERVER_MANAGER = new MailServerManager();

    private MailFactory() {
    }

    public static MailServerManager getServerManager() {
        return SERVER_MANAGER;
    }
}
