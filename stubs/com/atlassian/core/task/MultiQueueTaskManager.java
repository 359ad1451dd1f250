package com.atlassian.core.task;

/**
 * Stand-in of Atlassian Core's task queues for running the plug-in without Confluence.
 */
public interface MultiQueueTaskManager {

    void addTask(String queueName, Task task);
}
