package host;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.MultiProductLicenseDetails;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in of SAL's licence handler in Confluence, for running the plug-in without Confluence: one
 * Server (not Data Center) product licence, and a server id made once and kept in the home folder.
 */
public class HostLicenseHandler implements LicenseHandler {

    @Override
    public Collection<MultiProductLicenseDetails> getAllProductLicenses() {
        return List.of(() -> false);
    }

    @Override
    public synchronized String getServerId() {
        Path file = Host.home().toPath().resolve("server-id");
        try {
            if (!Files.exists(file)) {
                String hex = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
                String id = String.join("-", hex.substring(0, 4), hex.substring(4, 8), hex.substring(8, 12),
                        hex.substring(12, 16));
                Files.write(file, id.getBytes(StandardCharsets.UTF_8));
            }
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
