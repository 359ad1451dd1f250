package com.atlassian.bitbucket.user;

/**
 * Stand-in of Bitbucket's user service for running the plug-in without Bitbucket.
 */
public interface UserService {

    ApplicationUser getUserByName(String username);
}
