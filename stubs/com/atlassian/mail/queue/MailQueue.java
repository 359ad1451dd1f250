package com.atlassian.mail.queue;

/**
 * Stand-in of Atlassian Mail's mail queue (Jira's) for running the plug-in without Jira.
 */
public interface MailQueue {

    void addItem(SingleMailQueueItem item);
}
