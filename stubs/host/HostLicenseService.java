package host;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.extras.api.confluence.ConfluenceLicense;

/**
 * Stand-in of Confluence's licence service for running the plug-in without Confluence: a Server
 * licence for the user count of system property {@code host.licensedUsers} (25 unless set).
 */
public class HostLicenseService implements LicenseService {

    @Override
    public ConfluenceLicense retrieve() {
        int users = Integer.getInteger("host.licensedUsers", 25);
        return () -> users;
    }
}
