package com.atlassian.jira.user;

import host.Host;

/**
 * Stand-in of Jira's user lookup for running the plug-in without Jira: reads the host's user file.
 */
public class UserUtils {

    /** The user of that name, or null. */
    public static ApplicationUser getUser(String name) {
        Host.HostUser user = Host.user(name);
        if (user == null) {
            return null;
        }
        return new ApplicationUser() {
            @Override
            public String getUsername() {
                return user.name;
            }

            @Override
            public String getEmailAddress() {
                return user.email;
            }
        };
    }
}
