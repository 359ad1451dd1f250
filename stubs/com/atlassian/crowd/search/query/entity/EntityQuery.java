package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Restriction;

/**
 * Stand-in of Crowd's entity search query for running the plug-in without Confluence.
 */
public final class EntityQuery<T> {

    private final Class<T> returnType;
    private final EntityDescriptor entityDescriptor;
    private final Restriction searchRestriction;
    private final int maxResults;

    public EntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, Restriction searchRestriction,
            int maxResults) {
        this.returnType = returnType;
        this.entityDescriptor = entityDescriptor;
        this.searchRestriction = searchRestriction;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    /** The restriction, or null for every entity. */
    public Restriction getSearchRestriction() {
        return searchRestriction;
    }

    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        return "EntityQuery[" + entityDescriptor + ", " + searchRestriction + ", at most " + maxResults + "]";
    }
}
