package host;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;

/**
 * Stand-in of Confluence's settings manager for running the plug-in without Confluence: the host's
 * base URL and default users group.
 */
public class HostSettingsManager implements SettingsManager {

    @Override
    public Settings getGlobalSettings() {
        return new Settings(Host.baseUrl(), Host.USERS_GROUP);
    }
}
