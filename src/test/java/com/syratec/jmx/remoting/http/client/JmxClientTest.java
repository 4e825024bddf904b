/*
 * Exercises the client end to end against HTTP stub servers that run each call on this JVM's
 * platform MBean server, so every remote answer can be compared directly with LOCAL. Two servers
 * start once for the class, one open and one requiring user:secret. Each test opens its own
 * connections through JmxClientAPI, ConnectorProvider or JMXConnectorFactory. The tests cover call
 * forwarding, how bad responses surface as exceptions, Basic credentials, settings taken from the
 * environment, system properties or the service URL query, and shared pool accounting.
 */
package com.syratec.jmx.remoting.http.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.jmx.remoting.http.client.impl.ConnectorProvider;
import com.syratec.jmx.remoting.http.impl.JmxResult;
import com.syratec.jmx.remoting.http.impl.serializers.JmxJavaSerializer;
import com.syratec.jmx.remoting.http.stub.JmxServerStub;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JmxClientTest {
    /**
     * The stubs run in this JVM, so remote calls reach this same server and local and remote
     * values must be equal.
     */
    static final MBeanServer LOCAL = ManagementFactory.getPlatformMBeanServer();
    static final ObjectName RUNTIME = name("java.lang:type=Runtime");
    /**
     * Its pause operation lets a test hold a call open longer than a read timeout.
     */
    static final ObjectName PAUSE = name("test:type=Pause");

    static MockWebServer server;
    static MockWebServer securedServer;

    public interface PauseMBean {
        void pause(long millis) throws InterruptedException;
    }

    public static class Pause implements PauseMBean {
        @Override
        public void pause(long millis) throws InterruptedException {
            Thread.sleep(millis);
        }
    }

    /**
     * Turns the checked exception from ObjectName into an unchecked one, so names can be built in
     * static field initialisers.
     */
    static ObjectName name(String name) {
        try {
            return new ObjectName(name);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Registration is checked first because the platform server outlives this class, and
        // registering the same name twice throws.
        if (!LOCAL.isRegistered(PAUSE))
            LOCAL.registerMBean(new Pause(), PAUSE);
        server = JmxServerStub.start(0, null, false);
        securedServer = JmxServerStub.start(0, "user:secret", false);
    }

    @AfterAll
    static void stop() throws IOException {
        server.shutdown();
        securedServer.shutdown();
    }

    /**
     * Always plain HTTP to localhost; the tests pass a null env when they want no settings.
     */
    static MBeanServerConnection connect(MockWebServer to, Map<String, ?> env) throws IOException {
        return JmxClientAPI.instance().connect("localhost", to.getPort(), false, env).getMBeanServerConnection();
    }

    static void pause(MBeanServerConnection connection, long millis) throws Exception {
        // The signature names the primitive type long, so the boxed argument is matched to
        // pause(long) on the server.
        connection.invoke(PAUSE, "pause", new Object[] {millis}, new String[] {"long"});
    }

    @Test
    void callsRunOnTheRemoteMBeanServer() throws Exception {
        MBeanServerConnection connection = connect(server, null);

        // Each remote read is compared with the same read on LOCAL.
        assertEquals(LOCAL.getMBeanCount(), connection.getMBeanCount());
        assertArrayEquals(LOCAL.getDomains(), connection.getDomains());
        assertEquals(Collections.singleton(RUNTIME), connection.queryNames(RUNTIME, null));
        assertEquals(System.getProperty("java.vm.name"), connection.getAttribute(RUNTIME, "VmName"));
        assertEquals(LOCAL.getMBeanInfo(RUNTIME).getClassName(), connection.getMBeanInfo(RUNTIME).getClassName());
        assertTrue(connection.isRegistered(RUNTIME));

        ObjectName memory = name("java.lang:type=Memory");
        // Sets Verbose remotely, reads it back locally, then resets it to false so the shared
        // platform state is left as it was found.
        connection.setAttribute(memory, new Attribute("Verbose", true));
        assertEquals(true, LOCAL.getAttribute(memory, "Verbose"));
        connection.setAttribute(memory, new Attribute("Verbose", false));
        // Expects the root logger level to be INFO.
        assertEquals("INFO", connection.invoke(name("java.util.logging:type=Logging"), "getLoggerLevel",
                new Object[] {""}, new String[] {String.class.getName()}));

        assertTrue(connection.toString().startsWith("JmxRemoteHttpConnection[http://localhost:"));
        assertTrue(connection.equals(connection));
        // Registering a listener must not throw, though no notification is waited for.
        connection.addNotificationListener(RUNTIME, (n, h) -> { }, null, null);
    }

    @Test
    void remoteFailuresReachTheCaller() throws Exception {
        assertThrows(InstanceNotFoundException.class, () -> connect(server, null).getAttribute(name("test:type=Missing"), "X"));

        // The queued responses are consumed in order, one per getMBeanCount below: a 503, then a
        // serialized null, a String, a failure with null data, and a failure with String data.
        MockWebServer bad = new MockWebServer();
        bad.enqueue(new MockResponse().setResponseCode(503));
        for (Object answer : new Object[] {null, "text", new JmxResult(false, null), new JmxResult(false, "text")}) {
            Buffer body = new Buffer();
            new JmxJavaSerializer().serialize(answer, body.outputStream());
            bad.enqueue(new MockResponse().setBody(body));
        }
        bad.start();
        MBeanServerConnection connection = connect(bad, null);
        // Each assertion takes the next queued response and checks the matching message.
        assertEquals("HTTP request failed with \"503 Server Error\"", assertThrows(IOException.class, connection::getMBeanCount).getMessage());
        assertEquals("Null response", assertThrows(IOException.class, connection::getMBeanCount).getMessage());
        assertEquals("Bad response class \"java.lang.String\", expected \"" + JmxResult.class.getName() + "\"",
                assertThrows(IOException.class, connection::getMBeanCount).getMessage());
        assertEquals("Data in non-success JMX result is null", assertThrows(IOException.class, connection::getMBeanCount).getMessage());
        assertEquals("Data in non-success JMX result must be Throwable but that is \"java.lang.String\"",
                assertThrows(IOException.class, connection::getMBeanCount).getMessage());
        bad.shutdown();
    }

    @Test
    void credentialsAnswerTheBasicChallenge() throws Exception {
        Map<String, Object> env = new HashMap<>();
        // Credentials are accepted both as the standard JMXConnector String array and as one
        // user:password string under the key "credentials".
        env.put(JMXConnector.CREDENTIALS, new String[] {"user", "secret"});
        assertEquals(LOCAL.getMBeanCount(), connect(securedServer, env).getMBeanCount());
        assertEquals(LOCAL.getMBeanCount(), connect(securedServer, Collections.singletonMap("credentials", "user:secret")).getMBeanCount());

        // Wrong credentials still connect; the 401 surfaces only when the first call is made.
        MBeanServerConnection wrong = connect(securedServer, Collections.singletonMap("credentials", "user:wrong"));
        assertTrue(assertThrows(IOException.class, wrong::getMBeanCount).getMessage().startsWith("HTTP request failed with \"401"));
    }

    @Test
    void settingsComeFromTheEnvironmentOrSystemProperties() throws Exception {
        String property = JmxClientProperties.SYSTEM_PROPERTY_PREFIX + JmxClientProperties.READ_TIMEOUT;
        // With env null, the 100 ms read timeout comes from the system property, so a 1000 ms
        // pause times out. A READ_TIMEOUT of 5000 in env takes precedence, so a 300 ms pause
        // finishes.
        System.setProperty(property, "100");
        try {
            assertThrows(SocketTimeoutException.class, () -> pause(connect(server, null), 1000));
            pause(connect(server, Collections.singletonMap(JmxClientProperties.READ_TIMEOUT, 5000)), 300);
        } finally {
            // Cleared in finally so the timeout cannot leak into other tests.
            System.clearProperty(property);
        }
    }

    @Test
    void sharedPoolCountsTheConnectionsThatCallsOpen() throws Exception {
        JmxClientConnectionPool shared = JmxClientAPI.instance().getSharedConnectionPool();
        // Expected shared pool defaults: at most 200 idle connections and a keep-alive duration of
        // 300000.
        assertEquals(200, shared.getMaxIdleConnections());
        assertEquals(300_000L, shared.getKeepAliveDuration());

        // Eviction empties the pool so counts start at zero. A call with the shared pool off
        // leaves it empty. A default call adds one connection, which stays idle after the response
        // until it is evicted.
        shared.evictIdleConnections();
        connect(server, Collections.singletonMap(JmxClientProperties.USE_SHARED_CONNECTION_POOL, false)).getMBeanCount();
        assertEquals(0, shared.getConnectionCount());

        connect(server, null).getMBeanCount();
        assertEquals(1, shared.getConnectionCount());
        assertEquals(1, shared.getIdleConnectionCount());
        shared.evictIdleConnections();
        assertEquals(0, shared.getConnectionCount());
    }

    @Test
    void connectorLife() throws Exception {
        // A connector built directly by ConnectorProvider is not yet connected, so asking for its
        // connection fails with "Not connected" until connect is called.
        JMXConnector connector = new ConnectorProvider().newJMXConnector(
                new JMXServiceURL("service:jmx:vcc-http-jmx://localhost:" + securedServer.getPort()),
                Collections.singletonMap(JmxClientProperties.CREDENTIALS, "user:secret"));
        assertEquals("Not connected", assertThrows(IOException.class, connector::getMBeanServerConnection).getMessage());

        // READ_TIMEOUT is given here as a string, which the string parsing accepts.
        connector.connect(Collections.singletonMap(JmxClientProperties.READ_TIMEOUT, "5000"));
        assertEquals(LOCAL.getMBeanCount(), connector.getMBeanServerConnection(null).getMBeanCount());
        // A null Subject is allowed, but a real one is refused.
        assertThrows(UnsupportedOperationException.class, () -> connector.getMBeanServerConnection(new Subject()));
        // Nothing need listen on port 65535: connecting makes no call, and the id begins with the
        // endpoint URL, path /jmx, followed by a space.
        assertTrue(JmxClientAPI.instance().connect("localhost", 65535, false).getConnectionId().startsWith("http://localhost:65535/jmx "));
    }

    @Test
    void jmxConnectorFactoryFindsTheProvider() throws Exception {
        JMXServiceURL url = new JMXServiceURL("service:jmx:vcc-http-jmx://localhost:" + server.getPort());
        // JMXConnectorFactory resolves the vcc-http-jmx protocol to this client's provider.
        assertEquals(LOCAL.getMBeanCount(), JMXConnectorFactory.connect(url).getMBeanServerConnection().getMBeanCount());

        JMXServiceURL httpsUrl = new JMXServiceURL("service:jmx:vcc-https-jmx://localhost");
        // Two connectors for the same HTTPS URL, without a port and never connected, still get
        // different ids.
        assertNotEquals(JMXConnectorFactory.newJMXConnector(httpsUrl, null).getConnectionId(),
                JMXConnectorFactory.newJMXConnector(httpsUrl, null).getConnectionId());

        JMXServiceURL rmiUrl = new JMXServiceURL("service:jmx:rmi://localhost");
        // Any other protocol is rejected with MalformedURLException.
        assertThrows(MalformedURLException.class, () -> new ConnectorProvider().newJMXConnector(rmiUrl, null));
    }

    @Test
    void settingsInTheServiceUrlQueryApplyBelowTheEnvironment() throws Exception {
        // The query supplies credentials and a 100 ms read timeout, so a 1000 ms pause times out.
        // A timeout of 5000 in env takes precedence over the query, so a 300 ms pause completes.
        JMXServiceURL url = new JMXServiceURL("service:jmx:vcc-http-jmx://localhost:" + securedServer.getPort()
                + "/?credentials=user:secret&readTimeout=100");
        MBeanServerConnection fromQuery = JMXConnectorFactory.connect(url).getMBeanServerConnection();
        assertThrows(SocketTimeoutException.class, () -> pause(fromQuery, 1000));

        Map<String, ?> env = Collections.singletonMap(JmxClientProperties.READ_TIMEOUT, 5000);
        pause(JMXConnectorFactory.connect(url, env).getMBeanServerConnection(), 300);
    }
}
