/*
 * Builds a JMX service URL from host, port and scheme flag, hands it to one static
 * ConnectorProvider and connects the result before returning it. The three shorter overloads all
 * route through the four-argument form.
 */
package com.syratec.jmx.remoting.http.client.impl;

import com.syratec.jmx.remoting.http.client.JmxClientAPI;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

public class JmxClientAPIImpl implements JmxClientAPI {
    static final ConnectorProvider PROVIDER_INSTANCE = new ConnectorProvider();
    /**
     * Created once at class load with no environment map, so it uses the pool defaults. Handlers
     * use it unless the environment turns sharing off.
     */
    static final JmxClientConnectionPoolImpl SHARED_CONNECTION_POOL = new JmxClientConnectionPoolImpl();
    
    @Override
    public JMXConnector connect(String host, boolean https) throws IOException {
        return connect(host, 0, https, null);
    }

    @Override
    public JMXConnector connect(String host, int port, boolean https) throws IOException {
        return connect(host, port, https, null);
    }
    
    @Override
    public JMXConnector connect(String host, boolean https, Map<String, ?> environment) throws IOException {
        return connect(host, 0, https, environment);
    }
    
    @Override
    public JMXConnector connect(String host, int port, boolean https, Map<String, ?> environment) throws IOException {
        JMXServiceURL serviceUrl = new JMXServiceURL("service:jmx:" + (https ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + host + (port > 0 && port <= 65535 ? ":" + port : ""));
        JMXConnector conn = PROVIDER_INSTANCE.newJMXConnector(serviceUrl, environment);
        conn.connect();
        return conn;
    }

    @Override
    public JmxClientConnectionPoolImpl getSharedConnectionPool() {
        return SHARED_CONNECTION_POOL;
    }
}
