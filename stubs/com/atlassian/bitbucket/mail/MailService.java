package com.atlassian.bitbucket.mail;

/**
 * Stand-in of Bitbucket's mail service for running the plug-in without Bitbucket.
 */
public interface MailService {

    void submit(MailMessage message);
}
