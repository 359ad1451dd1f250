package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.query.entity.EntityQuery;

/**
 * Stand-in of Crowd's embedded user directory service for running the plug-in without Confluence.
 */
public interface CrowdService {

    <T> Iterable<T> search(EntityQuery<T> query);
}
