package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * Stand-in of SAL's plug-in settings factory in Confluence, for running the plug-in without
 * Confluence: one global settings store.
 */
public class HostPluginSettingsFactory implements PluginSettingsFactory {

    private final PluginSettings globalSettings = new HostPluginSettings();

    @Override
    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
