/*
 * Builds the served application once at start: it reads the plug-in descriptor, fills Host's
 * registry with services and components created by constructor injection, then installs filters,
 * servlets and page-action dispatchers on one Jetty context.
 */
package host;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in of the Confluence server itself (its plug-in system, Seraph's login step and the web
 * container): reads {@code atlassian-plugin.xml} from the classpath, creates the plug-in's
 * components, servlets, servlet filters and page actions by constructor injection, and serves them
 * on embedded Jetty at {@link Host#baseUrl()}.
 */
public final class ConfluenceHost {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfluenceHost.class);
    private static final EnumSet<DispatcherType> REQUEST = EnumSet.of(DispatcherType.REQUEST);

    private final Map<String, Element> components = new LinkedHashMap<>();
    private final Set<String> creating = new HashSet<>();
    private final Server server = new Server();

    private ConfluenceHost() {
    }

    public static void main(String[] args) throws Exception {
        start(Host.port()).server.join();
    }

    /** Starts the host with the plug-in and returns once it serves; port 0 takes any free port. */
    public static ConfluenceHost start(int port) throws Exception {
        configureLogging();
        ConfluenceHost host = new ConfluenceHost();
        ServerConnector connector = new ServerConnector(host.server);
        connector.setHost("localhost");
        connector.setPort(port);
        host.server.addConnector(connector);
        connector.open();
        System.setProperty("host.port", String.valueOf(connector.getLocalPort()));
        host.load();
        host.server.start();
        LOGGER.info("Confluence host stand-in serves {}", Host.baseUrl());
        return host;
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** reload4j writes {@code <home>/logs/atlassian-confluence.log}, the file the plug-in downloads. */
    private static void configureLogging() throws Exception {
        File log = new File(Host.home(), "logs/atlassian-confluence.log");
        log.getParentFile().mkdirs();
        PatternLayout layout = new PatternLayout("%d %p [%t] [%c{4}] %m%n");
        org.apache.log4j.Logger root = LogManager.getRootLogger();
        root.removeAllAppenders();
        root.addAppender(new FileAppender(layout, log.getPath(), true));
        root.addAppender(new ConsoleAppender(layout));
        root.setLevel(Level.INFO);
        LogManager.getLogger("org.eclipse.jetty").setLevel(Level.WARN);
    }

    private void load() throws Exception {
        Document descriptor;
        try (InputStream in = ConfluenceHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element plugin = descriptor.getDocumentElement();

        Host.clear();
        HostServices.install();
        List<Class<?>> entities = new ArrayList<>();
        for (Element ao : elements(plugin, "ao")) {
            for (Element entity : elements(ao, "entity")) {
                entities.add(Class.forName(entity.getTextContent().trim()));
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends RawEntity<?>>[] entityTypes = entities.toArray(new Class[0]);
        Host.register(new HostActiveObjects(entityTypes), "activeObjects");
        for (Element imported : elements(plugin, "component-import")) {
            if (Host.get(Class.forName(imported.getAttribute("interface"))) == null) {
                LOGGER.warn("The host offers no {}", imported.getAttribute("interface"));
            }
        }
        for (Element component : elements(plugin, "component")) {
            components.put(component.getAttribute("key"), component);
        }
        for (String key : components.keySet()) {
            component(key);
        }

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(Host.contextPath());
        context.addFilter(new FilterHolder(new LoginPages.RequestScope()), "/*", REQUEST);
        // Only before-login and before-dispatch filters are installed. A servlet-filter whose
        // location is after-encoding or before-decoration never runs here, and neither does one
        // that names no location, which the plug-in framework treats as before-dispatch.
        addFilters(context, plugin, "before-login");
        context.addFilter(new FilterHolder(new LoginPages.LoginStep()), "/*", REQUEST);
        addFilters(context, plugin, "before-dispatch");
        for (Element servlet : elements(plugin, "servlet")) {
            ServletHolder holder = new ServletHolder(servlet.getAttribute("key"), (HttpServlet) construct(servlet));
            for (Element pattern : elements(servlet, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        context.addServlet(new ServletHolder(new LoginPages.LoginForm()), "/login.action");
        context.addServlet(new ServletHolder(new LoginPages.GroupResource()), "/rest/api/group");
        addActions(context, plugin);
        server.setHandler(context);
    }

    private void addFilters(ServletContextHandler context, Element plugin, String location) throws Exception {
        List<Element> filters = new ArrayList<>();
        for (Element filter : elements(plugin, "servlet-filter")) {
            if (location.equals(filter.getAttribute("location"))) {
                filters.add(filter);
            }
        }
        filters.sort(Comparator.comparingInt(f -> f.getAttribute("weight").isEmpty() ? 100 : Integer.parseInt(f.getAttribute("weight"))));
        for (Element filter : filters) {
            FilterHolder holder = new FilterHolder((Filter) construct(filter));
            holder.setName(filter.getAttribute("key"));
            for (Element pattern : elements(filter, "url-pattern")) {
                context.addFilter(holder, pattern.getTextContent().trim(), REQUEST);
            }
        }
    }

    /** Page actions: one servlet per xwork namespace, taking multipart requests for uploads. */
    private void addActions(ServletContextHandler context, Element plugin) throws Exception {
        for (Element pack : elements(plugin, "package")) {
            String namespace = pack.getAttribute("namespace");
            Map<String, ActionServlet.Action> actions = new LinkedHashMap<>();
            for (Element action : elements(pack, "action")) {
                Map<String, String> results = new LinkedHashMap<>();
                for (Element result : elements(action, "result")) {
                    results.put(result.getAttribute("name"), result.getTextContent().trim());
                }
                actions.put(namespace + "/" + action.getAttribute("name") + ".action",
                        new ActionServlet.Action(Class.forName(action.getAttribute("class")), results));
            }
            ServletHolder holder = new ServletHolder(new ActionServlet(this, actions));
            File uploads = new File(Host.home(), "temp");
            uploads.mkdirs();
            holder.getRegistration().setMultipartConfig(new MultipartConfigElement(uploads.getPath()));
            context.addServlet(holder, namespace + "/*");
        }
    }

    /** The component of that key, created (with the components it takes) and registered on first use. */
    private Object component(String key) throws Exception {
        Element component = components.get(key);
        Object existing = Host.named(key);
        if (existing != null) {
            return existing;
        }
        if (!creating.add(key)) {
            throw new IllegalStateException("components depend on each other in a circle: " + creating);
        }
        Object instance = construct(component);
        creating.remove(key);
        Host.register(instance, key);
        return instance;
    }

    private Object construct(Element element) throws Exception {
        return construct(Class.forName(element.getAttribute("class")));
    }

    /** A new instance by the widest constructor, its arguments resolved by type. */
    Object construct(Class<?> type) throws Exception {
        Constructor<?> widest = Arrays.stream(type.getDeclaredConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
        widest.setAccessible(true);
        Object[] args = new Object[widest.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = resolve(widest.getParameterTypes()[i], type);
        }
        try {
            return widest.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private Object resolve(Class<?> type, Class<?> owner) throws Exception {
        Object found = Host.get(type);
        if (found != null) {
            return found;
        }
        for (Map.Entry<String, Element> component : components.entrySet()) {
            if (type.isAssignableFrom(Class.forName(component.getValue().getAttribute("class")))) {
                return component(component.getKey());
            }
        }
        throw new IllegalStateException("no host service or component of type " + type.getName() + " for " + owner.getName());
    }

    /** Descendant elements of that tag name. */
    private static List<Element> elements(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }
}
