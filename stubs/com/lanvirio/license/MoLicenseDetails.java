package com.lanvirio.license;

/**
 * Stand-in of the maker's licence library for running the plug-in without it: the details of a
 * verified licence key.
 */
public interface MoLicenseDetails {

    String getExpiryDate();

    int getUserTier();

    String getCustomerToken();
}
