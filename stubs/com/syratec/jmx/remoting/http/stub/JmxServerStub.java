/*
 * SERVER STAND-IN, not the real JMX-over-HTTP server (that one is not part of this project). A small real server on
 * localhost, built on OkHttp's MockWebServer, for the tests, the example and trying the library by hand: it decodes the
 * body of each POST /jmx into a JmxCommand with the project's own JmxJavaSerializer, runs that MBeanServerConnection
 * method on the platform MBean server of its own JVM, and answers with a serialized JmxResult. It can require Basic
 * credentials ("user:password"), and can serve HTTPS with a self-signed certificate for "localhost" made at start.
 *
 * Start by hand: JmxServerStub PORT [user:password] [https]
 */
package com.syratec.jmx.remoting.http.stub;

import com.syratec.jmx.remoting.http.impl.JmxCommand;
import com.syratec.jmx.remoting.http.impl.JmxResult;
import com.syratec.jmx.remoting.http.impl.JmxSerializer;
import com.syratec.jmx.remoting.http.impl.serializers.JmxJavaSerializer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import okio.Buffer;

public class JmxServerStub extends Dispatcher {
    private final JmxSerializer serializer = new JmxJavaSerializer();
    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    private final String authorization;

    private JmxServerStub(String credentials) {
        int colon = (credentials != null ? credentials.indexOf(':') : -1);
        authorization = (colon >= 0 ? Credentials.basic(credentials.substring(0, colon), credentials.substring(colon + 1)) : null);
    }

    /** Starts a stand-in on localhost; port 0 takes a free one, credentials may be null. */
    public static MockWebServer start(int port, String credentials, boolean https) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new JmxServerStub(credentials));
        if (https) {
            HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        }
        server.start(InetAddress.getLoopbackAddress(), port);
        return server;
    }

    public static void main(String[] args) throws IOException {
        boolean https = "https".equals(args[args.length - 1]);
        int argCount = (https ? args.length - 1 : args.length);
        MockWebServer server = start(Integer.parseInt(args[0]), argCount > 1 ? args[1] : null, https);
        System.out.println("JMX server stand-in listening on " + server.url("/jmx"));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (authorization != null && !authorization.equals(request.getHeader("Authorization")))
            return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"jmx\"");

        if (!"POST".equals(request.getMethod()) || !"/jmx".equals(request.getPath()))
            return new MockResponse().setResponseCode(404);

        try {
            JmxCommand cmd = (JmxCommand) serializer.deserialize(request.getBody().inputStream());
            JmxResult result;
            try {
                result = new JmxResult(true, findMethod(cmd).invoke(mbeanServer, cmd.getArgs()));
            } catch (InvocationTargetException e) {
                result = new JmxResult(false, e.getCause());
            }
            Buffer body = new Buffer();
            serializer.serialize(result, body.outputStream());
            return new MockResponse().setHeader("Content-Type", serializer.getHttpContentType()).setBody(body);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(e.toString());
        }
    }

    private static Method findMethod(JmxCommand cmd) throws NoSuchMethodException {
        String[] signature = (cmd.getSignature() != null ? cmd.getSignature() : new String[0]);
        for (Method method : MBeanServerConnection.class.getMethods()) {
            if (method.getName().equals(cmd.getMethodName())
                    && Arrays.equals(signature, Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray()))
                return method;
        }
        throw new NoSuchMethodException(cmd.getMethodName() + Arrays.toString(signature));
    }
}
