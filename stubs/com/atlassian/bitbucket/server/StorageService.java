package com.atlassian.bitbucket.server;

import java.nio.file.Path;

/**
 * Stand-in of Bitbucket's storage service (home and log folders) for running the plug-in without Bitbucket.
 */
public interface StorageService {

    Path getLogDir();
}
