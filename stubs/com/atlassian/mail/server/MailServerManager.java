package com.atlassian.mail.server;

import host.Host;

/**
 * Stand-in of Atlassian Mail's server configuration for running the plug-in without Confluence: the
 * host's SMTP server setting (host:port).
 */
public class MailServerManager {

    /** The SMTP server set on the host, or null when none is set. */
    public SMTPMailServer getDefaultSMTPMailServer() {
        String server = Host.smtpServer();
        if (server == null || server.isBlank()) {
            return null;
        }
        int colon = server.lastIndexOf(':');
        if (colon < 0) {
            return new SMTPMailServer(server, 25);
        }
        return new SMTPMailServer(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
    }
}
