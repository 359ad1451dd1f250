package com.atlassian.user.search;

import com.atlassian.user.search.page.Pager;

/**
 * Stand-in of Atlassian User's search result for running the plug-in without Confluence.
 */
public interface SearchResult<T> {

    Pager<T> pager();
}
