package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of SAL's plug-in settings in Confluence, for running the plug-in without Confluence: a map
 * in memory. Lists and maps are stored and read back as copies ({@code ArrayList}, {@code HashMap});
 * putting null removes the key.
 */
public class HostPluginSettings implements PluginSettings {

    private final Map<String, Object> values = new HashMap<>();

    @Override
    public synchronized Object get(String key) {
        return copy(values.get(key));
    }

    @Override
    public synchronized Object put(String key, Object value) {
        // Stores any type; SAL accepts only String, List, Map, Properties.
        return value == null ? values.remove(key) : values.put(key, copy(value));
    }

    @Override
    public synchronized Object remove(String key) {
        return values.remove(key);
    }

    private static Object copy(Object value) {
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        return value instanceof Map ? new HashMap<>((Map<?, ?>) value) : value;
    }
}
