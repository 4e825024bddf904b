/*
 * Entry point for opening JMX connections over HTTP or HTTPS. Callers take the single INSTANCE and
 * call a connect overload, which returns a JMXConnector that is already connected. The pool that
 * connectors share by default can also be inspected here.
 */
package com.syratec.jmx.remoting.http.client;

import com.syratec.jmx.remoting.http.client.impl.JmxClientAPIImpl;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;

public interface JmxClientAPI {
    public static final String PROTOCOL_HTTP = "vcc-http-jmx";
    public static final String PROTOCOL_HTTPS = "vcc-https-jmx";
    
    public static final JmxClientAPI INSTANCE = new JmxClientAPIImpl();
    
    public static JmxClientAPI instance() {
        return INSTANCE;
    }
    
    /**
     * Overloads without a port leave the port out, so the connector picks its default port.
     */
    public JMXConnector connect(String host, boolean https) throws IOException;
    public JMXConnector connect(String host, int port, boolean https) throws IOException;
    
    public JMXConnector connect(String host, boolean https, Map<String, ?> environment) throws IOException;
    public JMXConnector connect(String host, int port, boolean https, Map<String, ?> environment) throws IOException;
    
    public JmxClientConnectionPool getSharedConnectionPool();
}
