package com.atlassian.sal.api.license;

/**
 * Stand-in of SAL's host product licence for running the plug-in without Confluence.
 */
public interface MultiProductLicenseDetails {

    boolean isDataCenter();
}
