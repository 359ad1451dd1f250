package com.atlassian.sal.api.auth;

import java.net.URI;

/**
 * Stand-in of SAL's login page locator for running the plug-in without Confluence.
 */
public interface LoginUriProvider {

    URI getLoginUri(URI returnUri);
}
