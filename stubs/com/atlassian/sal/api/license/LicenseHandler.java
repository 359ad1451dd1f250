package com.atlassian.sal.api.license;

import java.util.Collection;

/**
 * Stand-in of SAL's host licence handler for running the plug-in without Confluence.
 */
public interface LicenseHandler {

    Collection<MultiProductLicenseDetails> getAllProductLicenses();

    String getServerId();
}
