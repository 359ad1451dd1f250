package com.atlassian.confluence.setup;

import java.io.File;

/**
 * Stand-in of Confluence's bootstrap manager for running the plug-in without Confluence.
 */
public interface BootstrapManager {

    File getLocalHome();
}
