package host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Stand-in of UPM's plug-in licence lookup in Confluence, for running the plug-in without Confluence.
 * The plug-in has no licence: only a test's own call to {@link #setLicense} gives it one.
 */
public class HostPluginLicenseManager implements PluginLicenseManager {

    private volatile PluginLicense license;

    @Override
    public Option<PluginLicense> getLicense() {
        PluginLicense current = license;
        return current == null ? Option.none() : Option.some(current);
    }

    /** For tests: the licence UPM reports from now on (null for none). */
    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
