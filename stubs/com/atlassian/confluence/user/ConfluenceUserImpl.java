package com.atlassian.confluence.user;

/**
 * Stand-in of Confluence's user implementation for running the plug-in without Confluence.
 */
public class ConfluenceUserImpl implements ConfluenceUser {

    private final String name;
    private final String email;

    public ConfluenceUserImpl(String name, String email) {
        this.name = name;
        this.email = email;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
