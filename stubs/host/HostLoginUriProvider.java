package host;

import com.atlassian.sal.api.auth.LoginUriProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in of SAL's login page locator in Confluence, for running the plug-in without Confluence: the
 * host's login form, returning to the given address.
 */
public class HostLoginUriProvider implements LoginUriProvider {

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(Host.baseUrl() + "/login.action?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
