/*
 * Unlike WebWork, whose parameter interceptor converts request values through OGNL into numbers,
 * arrays and nested properties, this dispatcher binds only the first value of each parameter, and
 * only through a one-argument setter taking String, Boolean or boolean; any other parameter is
 * dropped without notice.
 */
package host;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

/**
 * Stand-in of Confluence's WebWork dispatcher for the plug-in's page actions: a new action per
 * request, request parameters bound through its setters, {@code validate()}, {@code execute()}
 * unless validation left action errors (then "input"), and the result's Velocity view rendered
 * with {@code action}, {@code req} and {@code i18n}. Anonymous users are sent to the login page.
 */
final class ActionServlet extends HttpServlet {

    /** One {@code <action>} of the descriptor: its class and its views by result name. */
    static final class Action {
        final Class<?> type;
        final Map<String, String> results;

        Action(Class<?> type, Map<String, String> results) {
            this.type = type;
            this.results = results;
        }
    }

    private final transient ConfluenceHost host;
    private final Map<String, Action> actions;

    ActionServlet(ConfluenceHost host, Map<String, Action> actions) {
        this.host = host;
        this.actions = actions;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Action action = actions.get(req.getServletPath() + req.getPathInfo());
        if (action == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (AuthenticatedUserThreadLocal.getUsername() == null) {
            String query = req.getQueryString() == null ? "" : "?" + req.getQueryString();
            URI back = URI.create(req.getRequestURL() + query);
            resp.sendRedirect(Host.get(LoginUriProvider.class).getLoginUri(back).toASCIIString());
            return;
        }
        HttpServletRequest request = req;
        String contentType = req.getContentType();
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            request = new MultiPartRequestWrapper(req);
        }
        ServletActionContext.setRequest(request);
        try {
            ConfluenceActionSupport instance = (ConfluenceActionSupport) host.construct(action.type);
            bind(instance, request);
            instance.validate();
            String result = instance.hasActionErrors() ? ConfluenceActionSupport.INPUT : instance.execute();
            String view = action.results.get(result);
            if (view == null) {
                throw new ServletException("no view for result " + result + " of " + action.type.getName());
            }
            Map<String, Object> context = new HashMap<>();
            context.put("action", instance);
            context.put("req", request);
            context.put("i18n", Host.get(I18nResolver.class));
            resp.setContentType("text/html;charset=UTF-8");
            Host.get(TemplateRenderer.class).render(view, context, resp.getWriter());
        } catch (ServletException | IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            ServletActionContext.setRequest(null);
        }
    }

    /** Sets each request parameter through the action's setter of that name taking String, Boolean or boolean. */
    private static void bind(Object action, HttpServletRequest request) throws Exception {
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            String name = parameter.getKey();
            if (name.isEmpty()) {
                continue;
            }
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            String value = parameter.getValue()[0];
            for (Method method : action.getClass().getMethods()) {
                if (!method.getName().equals(setter) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> type = method.getParameterTypes()[0];
                if (type == String.class) {
                    method.invoke(action, value);
                } else if (type == Boolean.class || type == boolean.class) {
                    method.invoke(action, Boolean.valueOf(value));
                } else {
                    continue;
                }
                break;
            }
        }
    }
}
