package com.atlassian.confluence.security.seraph;

import com.atlassian.confluence.user.ConfluenceUser;

import java.io.Serializable;
import java.security.Principal;

/**
 * Stand-in of Confluence's Seraph principal for running the plug-in without Confluence: what a login
 * keeps in the session.
 */
public class ConfluenceUserPrincipal implements Principal, Serializable {

    private final String name;

    public ConfluenceUserPrincipal(ConfluenceUser user) {
        this.name = user.getName();
    }

    @Override
    public String getName() {
        return name;
    }
}
