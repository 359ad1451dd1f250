package com.atlassian.bitbucket.user;

/**
 * Stand-in of Bitbucket's user for running the plug-in without Bitbucket.
 */
public interface ApplicationUser {

    String getEmailAddress();
}
