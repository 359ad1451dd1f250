package com.atlassian.sal.api.user;

/**
 * Stand-in of SAL's user key for running the plug-in without Confluence (the host keys users by name).
 */
public final class UserKey {

    private final String value;

    public UserKey(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }
}
