package com.atlassian.sal.api.component;

import host.Host;

/**
 * Stand-in of SAL's static component lookup for running the plug-in without a host: answers from the
 * host's registry.
 */
public final class ComponentLocator {

    private ComponentLocator() {
    }

    public static <T> T getComponent(Class<T> type) {
        return Host.get(type);
    }
}
