package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;

/**
 * Stand-in of Crowd's search query builder for running the plug-in without Confluence.
 */
public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity);
    }

    /** A query still being built. */
    public static final class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private Restriction restriction;

        PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
            this.returnType = returnType;
            this.entity = entity;
        }

        public PartialEntityQuery<T> with(Restriction restriction) {
            this.restriction = restriction;
            return this;
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entity, restriction, maxResults);
        }
    }
}
