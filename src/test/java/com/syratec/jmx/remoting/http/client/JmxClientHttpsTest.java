/*
 * Checks, against an HTTPS stub whose self-signed certificate names only localhost, that the two
 * trust settings relax separate checks. Trusting all certificates skips validation of the chain,
 * and trusting all hostnames skips matching the name. A single server serves both tests, started
 * once and shut down after all of them.
 */
package com.syratec.jmx.remoting.http.client;

import static com.syratec.jmx.remoting.http.client.JmxClientTest.LOCAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.jmx.remoting.http.stub.JmxServerStub;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JmxClientHttpsTest {
    static MockWebServer server;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 takes a free port, null credentials turn off Basic authentication, and true
        // serves HTTPS.
        server = JmxServerStub.start(0, null, true);
    }

    @AfterAll
    static void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Both flags are always put in the map, so even a false value overrides any system property
     * for that setting.
     */
    static MBeanServerConnection connect(String host, boolean trustAllCertificates, boolean trustAllHostnames) throws IOException {
        Map<String, Object> env = new HashMap<>();
        env.put(JmxClientProperties.TRUST_ALL_CERTIFICATES, trustAllCertificates);
        env.put(JmxClientProperties.TRUST_ALL_HOSTNAMES, trustAllHostnames);
        return JmxClientAPI.instance().connect(host, server.getPort(), true, env).getMBeanServerConnection();
    }

    @Test
    void selfSignedCertificateIsAcceptedOnlyWithTrustAllCertificates() throws Exception {
        assertEquals(LOCAL.getMBeanCount(), connect("localhost", true, false).getMBeanCount());
        // Without trust-all certificates, the self-signed chain fails the handshake.
        assertThrows(SSLHandshakeException.class, () -> connect("localhost", false, false).getMBeanCount());
    }

    @Test
    void certificateForAnotherHostIsAcceptedOnlyWithTrustAllHostnames() throws Exception {
        assertThrows(SSLPeerUnverifiedException.class, () -> connect("127.0.0.1", true, false).getMBeanCount());
        assertEquals(LOCAL.getMBeanCount(), connect("127.0.0.1", true, true).getMBeanCount());
    }
}
