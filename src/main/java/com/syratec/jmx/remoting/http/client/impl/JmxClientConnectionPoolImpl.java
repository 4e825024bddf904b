/*
 * Wraps an OkHttp connection pool whose size and keep-alive time come from an environment map or
 * from defaults. The raw pool is exposed to the package so HTTP clients can be built on it.
 */
package com.syratec.jmx.remoting.http.client.impl;

import com.syratec.jmx.remoting.http.client.JmxClientConnectionPool;
import com.syratec.jmx.remoting.http.client.JmxClientProperties;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Getter;

import okhttp3.ConnectionPool;

public class JmxClientConnectionPoolImpl implements JmxClientConnectionPool {
    private static final int DEFAULT_MAX_IDLE_CONNECTIONS = 200;
    /**
     * 300,000 milliseconds, that is five minutes.
     */
    private static final long DEFAULT_KEEP_ALIVE_DURATION = 300_000L;
    
    @Getter
    private final int maxIdleConnections;
    @Getter
    private final long keepAliveDuration;
    /**
     * Package-level getter so ServerConnectionHandler can install this pool on an OkHttpClient
     * builder.
     */
    @Getter(value=AccessLevel.PACKAGE)
    private final ConnectionPool pool;
    
    JmxClientConnectionPoolImpl() {
        this(null);
    }
    
    JmxClientConnectionPoolImpl(Map<String, Object> env) {
        maxIdleConnections = Utils.getIntProperty(env, JmxClientProperties.MAX_IDLE_CONNECTIONS, DEFAULT_MAX_IDLE_CONNECTIONS);
        keepAliveDuration = Utils.getLongProperty(env, JmxClientProperties.KEEP_ALIVE_DURATION, DEFAULT_KEEP_ALIVE_DURATION);
        pool = new ConnectionPool(maxIdleConnections, keepAliveDuration, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getConnectionCount() {
        return pool.connectionCount();
    }

    @Override
    public int getIdleConnectionCount() {
        return pool.idleConnectionCount();
    }

    @Override
    public void evictIdleConnections() {
        // Closes the pool's idle connections; connections carrying a call are left alone.
        pool.evictAll();
    }
}
