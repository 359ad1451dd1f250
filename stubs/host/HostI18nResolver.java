package host;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in of SAL's message lookup in Confluence, for running the plug-in without Confluence: the
 * plug-in's i18n properties from the classpath.
 */
public class HostI18nResolver implements I18nResolver {

    private final Properties texts = new Properties();

    public HostI18nResolver(String resource) {
        try (InputStream in = HostI18nResolver.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("No " + resource + " on the classpath");
            }
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }
}
