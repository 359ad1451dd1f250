package com.atlassian.confluence.user;

import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;

import java.util.List;

/**
 * Stand-in of Confluence's user accessor for running the plug-in without Confluence.
 */
public interface UserAccessor {

    /** The user of that name, or null. */
    ConfluenceUser getUserByName(String name);

    boolean exists(String name);

    List<String> getGroupNamesForUserName(String name);

    SearchResult<User> getUsersByEmail(String email);
}
