package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

/**
 * Stand-in of Confluence's licence service for running the plug-in without Confluence.
 */
public interface LicenseService {

    ConfluenceLicense retrieve();
}
