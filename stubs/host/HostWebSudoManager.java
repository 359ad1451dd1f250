package host;

import com.atlassian.sal.api.websudo.WebSudoManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in of SAL's web sudo manager in Confluence, for running the plug-in without Confluence: the
 * host never asks for re-authentication.
 */
public class HostWebSudoManager implements WebSudoManager {

    @Override
    public void willExecuteWebSudoRequest(HttpServletRequest request) {
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
    }
}
