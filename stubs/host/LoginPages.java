package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import com.atlassian.confluence.security.seraph.ConfluenceUserPrincipal;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;

/**
 * Stand-in of Seraph, Confluence's login: the login step of every request (the session's user,
 * else HTTP Basic with a directory password), the plain login form at {@code /login.action}, and
 * Confluence's REST resource {@code GET /rest/api/group}.
 */
final class LoginPages {

    static final String SESSION_USER = "seraph_defaultauthenticator_user";

    private LoginPages() {
    }

    /** Outermost filter: no request leaves its user behind on the thread. */
    static final class RequestScope implements Filter {
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** The login step, between the {@code before-login} and {@code before-dispatch} filters. */
    static final class LoginStep implements Filter {
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpSession session = req.getSession(false);
            Object principal = session == null ? null : session.getAttribute(SESSION_USER);
            String name = principal instanceof Principal ? ((Principal) principal).getName() : null;
            String header = req.getHeader("Authorization");
            if (name == null && header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                Host.HostUser user = basicUser(header.substring(6).trim());
                // Failed credentials are refused on the REST API; elsewhere the request goes on anonymous.
                if (user == null && req.getRequestURI().startsWith(req.getContextPath() + "/rest/")) {
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                name = user == null ? null : user.name;
            }
            if (name != null) {
                AuthenticatedUserThreadLocal.set(Host.get(UserAccessor.class).getUserByName(name));
            }
            chain.doFilter(request, response);
        }

        /** The user whose name and password the credentials give, or null. */
        private static Host.HostUser basicUser(String credentials) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = decoded.indexOf(':');
            Host.HostUser user = colon < 0 ? null : Host.user(decoded.substring(0, colon));
            return user != null && user.password.equals(decoded.substring(colon + 1)) ? user : null;
        }

        @Override
        public void destroy() {
        }
    }

    /** {@code /login.action}: the form, and on a right password the session's user. */
    static final class LoginForm extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            form(req, resp, "");
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Host.HostUser user = Host.user(req.getParameter("os_username"));
            // Each wrong password only shows the form again. Confluence can ask for a CAPTCHA
            // after repeated failed logins, but this form counts no failures.
            if (user == null || !user.password.equals(req.getParameter("os_password"))) {
                form(req, resp, "<p>Wrong user name or password.</p>");
                return;
            }
            // Only the name and password are read. Confluence's remember-me choice (os_cookie) is
            // ignored, so no login cookie is set and the login lasts only as long as the session.
            req.getSession(true).setAttribute(SESSION_USER,
                    new ConfluenceUserPrincipal(Host.get(UserAccessor.class).getUserByName(user.name)));
            resp.sendRedirect(destination(req.getParameter("os_destination")));
        }

        /** A destination inside the host, or the base. */
        private static String destination(String destination) {
            String context = Host.contextPath();
            if (destination != null && destination.startsWith(Host.baseUrl() + "/")) {
                destination = destination.substring(Host.baseUrl().length());
            }
            if (destination == null || !destination.startsWith("/") || destination.startsWith("//")) {
                return context + "/";
            }
            return destination.startsWith(context + "/") ? destination : context + destination;
        }

        private static void form(HttpServletRequest req, HttpServletResponse resp, String message) throws IOException {
            String destination = req.getParameter("os_destination");
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<html><head><title>Log in - Confluence</title></head><body><h1>Log in</h1>"
                    + message + "<form method=\"post\" action=\"" + Host.contextPath() + "/login.action\">"
                    + "<label>Username <input name=\"os_username\"></label><br>"
                    + "<label>Password <input type=\"password\" name=\"os_password\"></label><br>"
                    + "<input type=\"hidden\" name=\"os_destination\" value=\"" + escape(destination) + "\">"
                    + "<input type=\"submit\" value=\"Log in\"></form></body></html>");
        }

        private static String escape(String text) {
            return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }

    /** Confluence's {@code GET /rest/api/group}: the groups, for an authenticated user. */
    static final class GroupResource extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (AuthenticatedUserThreadLocal.getUsername() == null) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // Every group comes back in one answer. The start and limit paging parameters of
            // Confluence's resource are ignored, and the JSON has only results and size, without
            // Confluence's start, limit and _links.
            JSONArray results = new JSONArray();
            for (String group : Host.groups()) {
                results.put(new JSONObject().put("type", "group").put("name", group));
            }
            resp.setContentType("application/json;charset=UTF-8");
            resp.getWriter().write(new JSONObject().put("results", results).put("size", results.length()).toString());
        }
    }
}
