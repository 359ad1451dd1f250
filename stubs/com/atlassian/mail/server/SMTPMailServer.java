package com.atlassian.mail.server;

/**
 * Stand-in of Atlassian Mail's SMTP server for running the plug-in without Confluence.
 */
public class SMTPMailServer {

    private final String hostname;
    private final int port;

    public SMTPMailServer(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    /** The sender address of the host's mails. */
    public String getDefaultFrom() {
        // This stub derives the sender from the hostname, whereas Atlassian Mail keeps it as a
        // server setting.
        return "confluence@" + hostname;
    }
}
