package host;

import com.atlassian.confluence.security.websudo.WebSudoManager;

/**
 * Stand-in of Confluence's web sudo manager for running the plug-in without Confluence: the host never
 * asks for re-authentication.
 */
public class HostConfluenceWebSudoManager implements WebSudoManager {
}
