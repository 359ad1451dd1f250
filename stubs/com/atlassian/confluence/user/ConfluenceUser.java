package com.atlassian.confluence.user;

import com.atlassian.user.User;

/**
 * Stand-in of Confluence's user for running the plug-in without Confluence.
 */
public interface ConfluenceUser extends User {
}
