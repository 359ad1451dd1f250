package com.atlassian.spring.container;

import host.Host;

/**
 * Stand-in of Confluence's Spring container lookup for running the plug-in without Confluence:
 * answers from the host's registry by bean name.
 */
public final class ContainerManager {

    private ContainerManager() {
    }

    /** The host service of that bean name, or null. */
    public static Object getComponent(String name) {
        return Host.named(name);
    }
}
