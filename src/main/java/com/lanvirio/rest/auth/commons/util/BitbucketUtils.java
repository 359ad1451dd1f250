package com.lanvirio.rest.auth.commons.util;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.sal.api.component.ComponentLocator;

import java.net.URI;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Bitbucket implementation of PlatformUtils. It reads the base URL from Bitbucket's properties
 * service and makes websudo a no-op.
 */
public class BitbucketUtils implements PlatformUtils {


    @Override
    public String getBaseUrl() {
        // The service is looked up on every call instead of being injected.
        ApplicationPropertiesService propertiesService = ComponentLocator.getComponent(ApplicationPropertiesService.class);
        URI baseUrl = propertiesService.getBaseUrl();
        // A missing base URL fails here with NullPointerException rather than returning null.
        String baseUrlString = Objects.requireNonNull(baseUrl).toString();
        return baseUrlString;
    }

    @Override
    public void enforceWebsudo(HttpServletRequest request, HttpServletResponse response) {
        //do nothing
    }
}
