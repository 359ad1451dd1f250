package com.atlassian.user.search.page;

/**
 * Stand-in of Atlassian User's result pager for running the plug-in without Confluence.
 */
public interface Pager<T> extends Iterable<T> {
}
