package com.atlassian.bitbucket.server;

import java.net.URI;

/**
 * Stand-in of Bitbucket's application properties service for running the plug-in without Bitbucket.
 */
public interface ApplicationPropertiesService {

    URI getBaseUrl();
}
