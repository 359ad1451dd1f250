package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Stand-in of UPM's plug-in licence lookup for running the plug-in without Confluence.
 */
public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();
}
