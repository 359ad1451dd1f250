package com.atlassian.core.task;

/**
 * Stand-in of Atlassian Core's queued task for running the plug-in without Confluence.
 */
@FunctionalInterface
public interface Task {

    void execute() throws Exception;
}
