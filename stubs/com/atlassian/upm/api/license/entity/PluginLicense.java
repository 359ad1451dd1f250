package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

/**
 * Stand-in of UPM's plug-in licence for running the plug-in without Confluence.
 */
public interface PluginLicense {

    boolean isValid();

    /** The licence's error (its name), if it has one. */
    Option<String> getError();

    /** The licensed user count. */
    Option<Integer> getEdition();

    boolean isEvaluation();

    Option<DateTime> getExpiryDate();
}
