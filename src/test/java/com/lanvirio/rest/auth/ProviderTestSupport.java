package com.lanvirio.rest.auth;

import java.net.InetAddress;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import org.junit.jupiter.api.BeforeAll;

/**
 * Also starts mock-oauth2-server on loopback, once for all tests that need an OAuth provider.
 */
abstract class ProviderTestSupport extends HostTestSupport {

    static final MockOAuth2Server MOCK = new MockOAuth2Server();
    private static boolean started;

    @BeforeAll
    static synchronized void startProvider() {
        if (!started) {
            // Port 0 lets the system pick a free port; mock() builds URLs from it.
            MOCK.start(InetAddress.getLoopbackAddress(), 0);
            started = true;
        }
    }

    static String mock(String path) {
        return MOCK.url(path).toString();
    }
}
