/*
 * Serves admin-only troubleshooting actions. A GET with action=downloadLogs hands the request to a
 * platform-specific utility, which writes the debug logs to the response. A POST stores whether
 * debug logging is enabled. Both handlers check administrator rights first and answer 403 with a
 * localized message otherwise. The platform utility is looked up on each call from the
 * "my.plugin.platform" message key.
 */
package com.lanvirio.rest.auth.commons.servlet;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.rest.auth.commons.dao.MoRESTAuthSettings;
import com.lanvirio.rest.auth.commons.handler.MoRESTPluginHandler;
import com.lanvirio.rest.auth.commons.handler.UtilDecisionHandler;
import com.lanvirio.rest.auth.commons.util.MoHttpUtils;
import com.lanvirio.rest.auth.commons.util.PlatformUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoRestTroubleshootServlet extends HttpServlet {

  private static final Logger LOGGER = LoggerFactory.getLogger(MoRestTroubleshootServlet.class);

  private MoRESTAuthSettings settings;
  private MoRESTPluginHandler restPluginHandler;
  private TemplateRenderer templateRenderer;

  private final I18nResolver i18nResolver;
  private final UserManager userManager;

  MoRestTroubleshootServlet(MoRESTAuthSettings settings,
      MoRESTPluginHandler restPluginHandler, TemplateRenderer templateRenderer,
      I18nResolver i18nResolver, UserManager userManager) {
    this.settings = settings;
    this.restPluginHandler = restPluginHandler;
    this.templateRenderer = templateRenderer;
    this.i18nResolver = i18nResolver;
    this.userManager = userManager;
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    if (!isAdministrator()) {
      MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.forbidden"));
      return;
    }

    // The action is taken only from the "action" request parameter; the request path is not
    // consulted.
    String action = req.getParameter("action");

    // defaultString maps a missing parameter to "", because switching on a null String throws
    // NullPointerException; an absent action therefore falls through to the default branch.
    switch (StringUtils.defaultString(action)) {
      case "downloadLogs":
        downloadLogs(req, resp);
        break;
      default:
        // Any action other than downloadLogs, including no action at all, is logged at error level
        // and answered with 405.
        resp.setContentType("application/json");
        LOGGER.error(" 405.The requested action is not allowed. Choose valid Action");
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
            "The requested action is not allowed. Choose valid Action");
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    if (!isAdministrator()) {
      MoHttpUtils.sendError(resp, HttpServletResponse.SC_FORBIDDEN, i18nResolver.getText("restauth.error.forbidden"));
      return;
    }
    // toBoolean accepts "true", "on", "yes" and similar values in any case, and gives false for a
    // missing or unrecognized value. A POST without this field therefore saves false. Nothing is
    // written to the response after saving.
    Boolean enableDebugLogs = BooleanUtils.toBoolean(
        req.getParameter("rest-api-enable-debug-logs"));
    restPluginHandler.saveTroubleShootSettings(enableDebugLogs);
  }

  private void downloadLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    LOGGER.debug("Download Logs Called");

    // The platform name comes from the localized message bundle, so the utility that is chosen
    // depends on that bundle entry.
    String platform = i18nResolver.getText("my.plugin.platform");
    PlatformUtils platformUtils = UtilDecisionHandler.getPlatFormUtils(platform);
    platformUtils.downloadDebugLogs(req, resp);
  }

  private boolean isAdministrator() {
    UserProfile userProfile = userManager.getRemoteUser();
    // Anonymous callers have no profile, so the null check treats them as non-admins: they get 403
    // rather than an exception.
    return userProfile != null && userManager.isAdmin(userProfile.getUserKey());
  }
}
