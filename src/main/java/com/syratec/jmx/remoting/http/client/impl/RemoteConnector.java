/*
 * JMXConnector that turns a JMX service URL into an HTTP endpoint. On connect it hands out a
 * dynamic MBeanServerConnection proxy whose calls ServerConnectionHandler sends over HTTP. The
 * constructor fixes the target URL and id, and connect must run before getMBeanServerConnection.
 * Close and the notification-listener methods do nothing.
 */
package com.syratec.jmx.remoting.http.client.impl;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import lombok.AccessLevel;
import lombok.Getter;

import okhttp3.HttpUrl;

@Getter(AccessLevel.PACKAGE)
class RemoteConnector implements JMXConnector {
    private final JMXServiceURL serviceUrl;
    private final HttpUrl url;
    private final long id;
    
    /**
     * Kept unmodifiable; connect replaces it with a merged copy instead of writing into it.
     */
    private Map<String, Object> environment;
    
    private MBeanServerConnection connection = null;
    
    RemoteConnector(JMXServiceURL serviceUrl, boolean https, Map<String, ?> environment, LongSupplier idGenerator) {
        this.serviceUrl = serviceUrl;
        this.environment = (environment != null ? Collections.unmodifiableMap(environment) : Collections.emptyMap());
        
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(https ? "https" : "http");
        builder.host(serviceUrl.getHost());
        int defPort = https ? 8181 : 8180;
        builder.port(serviceUrl.getPort() > 0 ? serviceUrl.getPort() : defPort);
        builder.addPathSegment("jmx");
        url = builder.build();
        
        id = idGenerator.getAsLong();
    }
    
    @Override
    public void connect() throws IOException {
        connect(null);
    }

    @Override
    public void connect(Map<String, ?> inEnv) throws IOException {
        if (inEnv != null) {
            // Copying first is required because the stored map is unmodifiable and putAll on it
            // would throw; keys in inEnv replace existing ones.
            environment = new HashMap<>(environment);
            environment.putAll(inEnv);
        }
        
        // Each call builds a fresh handler, and with it a new OkHttpClient, replacing any earlier
        // proxy.
        connection = (MBeanServerConnection)Proxy.newProxyInstance(MBeanServerConnection.class.getClassLoader(), new Class<?>[] {MBeanServerConnection.class}, new ServerConnectionHandler(serviceUrl, url, id, environment));
    }

    @Override
    public MBeanServerConnection getMBeanServerConnection() throws IOException {
        // Null until connect has run at least once.
        if (connection == null)
            throw new IOException("Not connected");
        
        return connection;
    }

    @Override
    public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) throws IOException {
        if (delegationSubject != null)
            throw new UnsupportedOperationException("delegationSubject is not supported");
        
        return getMBeanServerConnection();
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void addConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
    }

    @Override
    public void removeConnectionNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
    }

    @Override
    public void removeConnectionNotificationListener(NotificationListener l, NotificationFilter f, Object handback) throws ListenerNotFoundException {
    }

    @Override
    public String getConnectionId() throws IOException {
        return toString();
    }
    
    @Override
    public String toString() {
        return url.toString() + " " + id;
    }
}
