package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in of the Confluence host: its settings (base URL, port, home folder, SMTP server),
 * its user directory (read from {@code host-users.txt}) and its registry of services and
 * components, which the other stand-ins answer from.
 */
public final class Host {

    /** One line of the user file: name|password|full name|e-mail|group,group */
    public static final class HostUser {
        public final String name;
        public final String password;
        public final String fullName;
        public final String email;
        public final List<String> groups;

        HostUser(String name, String password, String fullName, String email, List<String> groups) {
            this.name = name;
            this.password = password;
            this.fullName = fullName;
            this.email = email;
            this.groups = groups;
        }

        public boolean isAdmin() {
            return groups.contains(ADMIN_GROUP);
        }
    }

    public static final String ADMIN_GROUP = "confluence-administrators";
    public static final String USERS_GROUP = "confluence-users";

    private static final Map<String, HostUser> USERS = loadUsers();
    private static final Map<Class<?>, Object> BY_TYPE = new LinkedHashMap<>();
    private static final Map<String, Object> BY_NAME = new LinkedHashMap<>();

    private Host() {
    }

    public static int port() {
        return Integer.getInteger("host.port", 1990);
    }

    public static String contextPath() {
        return "/confluence";
    }

    public static String baseUrl() {
        return "http://localhost:" + port() + contextPath();
    }

    public static File home() {
        File home = new File(System.getProperty("host.home", "target/confluence-home")).getAbsoluteFile();
        home.mkdirs();
        return home;
    }

    /** SMTP server as host:port, or null when none is set. */
    public static String smtpServer() {
        return System.getProperty("host.smtp");
    }

    private static Map<String, HostUser> loadUsers() {
        Map<String, HostUser> users = new LinkedHashMap<>();
        try (InputStream in = Host.class.getResourceAsStream("/host-users.txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                users.put(f[0], new HostUser(f[0], f[1], f[2], f[3], Arrays.asList(f[4].split(","))));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read host-users.txt", e);
        }
        return users;
    }

    public static List<HostUser> users() {
        return new ArrayList<>(USERS.values());
    }

    /** The user of that name, or null. */
    public static HostUser user(String name) {
        return name == null ? null : USERS.get(name);
    }

    public static List<String> groups() {
        Set<String> groups = new LinkedHashSet<>();
        for (HostUser user : USERS.values()) {
            groups.addAll(user.groups);
        }
        return new ArrayList<>(groups);
    }

    /** Registers a host service or plug-in component under its class (and, when given, a name). */
    public static synchronized void register(Object instance, String name) {
        BY_TYPE.put(instance.getClass(), instance);
        if (name != null) {
            BY_NAME.put(name, instance);
        }
    }

    /** The registered instance assignable to that type, or null. */
    public static synchronized <T> T get(Class<T> type) {
        Object exact = BY_TYPE.get(type);
        if (exact != null) {
            return type.cast(exact);
        }
        for (Object instance : BY_TYPE.values()) {
            if (type.isInstance(instance)) {
                return type.cast(instance);
            }
        }
        return null;
    }

    /** The instance registered under that name, or null. */
    public static synchronized Object named(String name) {
        return BY_NAME.get(name);
    }

    /** Forgets every registered instance (tests start a fresh host). */
    public static synchronized void clear() {
        BY_TYPE.clear();
        BY_NAME.clear();
    }
}
