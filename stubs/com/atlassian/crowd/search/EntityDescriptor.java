package com.atlassian.crowd.search;

/**
 * Stand-in of Crowd's description of what a search looks for, for running the plug-in without
 * Confluence.
 */
public final class EntityDescriptor {

    private static final EntityDescriptor USER = new EntityDescriptor("user");
    private static final EntityDescriptor GROUP = new EntityDescriptor("group");

    private final String entity;

    private EntityDescriptor(String entity) {
        this.entity = entity;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    @Override
    public String toString() {
        return entity;
    }
}
