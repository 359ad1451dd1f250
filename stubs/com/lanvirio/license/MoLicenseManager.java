package com.lanvirio.license;

import com.lanvirio.license.constants.MoPluginKey;

/**
 * Stand-in of the maker's licence library for running the plug-in without it. Without the maker's
 * verification no key can be proven, so every key is refused.
 */
public class MoLicenseManager {

    public MoLicenseManager() {
    }

    /** Always null: the key is refused. */
    public MoLicenseDetails verifyAndFetchDetails(String licenseKey, String serverId, MoPluginKey pluginKey) {
        return null;
    }
}
