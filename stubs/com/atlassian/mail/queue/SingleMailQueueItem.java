package com.atlassian.mail.queue;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Stand-in of Atlassian Mail's queued mail for running the plug-in without Confluence: sends its
 * e-mail through the host's SMTP server with javax.mail.
 */
public class SingleMailQueueItem {

    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public void send() throws MessagingException {
        SMTPMailServer server = MailFactory.getServerManager().getDefaultSMTPMailServer();
        if (server == null) {
            throw new MessagingException("No SMTP mail server is set up");
        }
        // The session gets only the host and port, so this stub sends with no login, unlike
        // Atlassian Mail, which uses the server's configured credentials.
        Properties properties = new Properties();
        properties.put("mail.smtp.host", server.getHostname());
        properties.put("mail.smtp.port", String.valueOf(server.getPort()));
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(server.getDefaultFrom()));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getTo()));
        message.setSubject(email.getSubject(), "UTF-8");
        message.setContent(email.getBody(), email.getMimeType() + "; charset=UTF-8");
        Transport.send(message);
    }
}
