package host;

import com.atlassian.confluence.setup.BootstrapManager;

import java.io.File;

/**
 * Stand-in of Confluence's bootstrap manager for running the plug-in without Confluence: the host's
 * home folder.
 */
public class HostBootstrapManager implements BootstrapManager {

    @Override
    public File getLocalHome() {
        return Host.home();
    }
}
