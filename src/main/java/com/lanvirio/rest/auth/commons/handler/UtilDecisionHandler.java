/*
 * Maps a platform name to a new PlatformUtils implementation for that platform, creating a fresh
 * instance on each call.
 */
package com.lanvirio.rest.auth.commons.handler;

import com.lanvirio.rest.auth.commons.util.BitbucketUtils;
import com.lanvirio.rest.auth.commons.util.ConfluenceUtils;
import com.lanvirio.rest.auth.commons.util.JiraUtils;
import com.lanvirio.rest.auth.commons.util.PlatformUtils;

public class UtilDecisionHandler {
    public static PlatformUtils getPlatFormUtils(String platform){


        // Matching is exact and case-sensitive, so "Jira" falls through to the null return; a null
        // platform throws NullPointerException here.
        switch (platform) {
            case "jira":
                return new JiraUtils();

            case "confluence":
                return new ConfluenceUtils();
            case "bitbucket":
                return new BitbucketUtils();

        }
        // Any unrecognised name yields null rather than an exception.
        return null;

    }
}
