/*
 * Names of the environment-map keys that configure a client connection. ServerConnectionHandler
 * reads the timeout, credential, trust, pool and serializer keys, and the pool implementation
 * reads the idle-limit and keep-alive keys.
 */
package com.syratec.jmx.remoting.http.client;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access=AccessLevel.PRIVATE)
public class JmxClientProperties {
    public static final String SYSTEM_PROPERTY_PREFIX = "com.syratec.jmx.remoting.http.client.";
    
    /**
     * All four timeouts are applied in milliseconds, and so is KEEP_ALIVE_DURATION.
     */
    public static final String TIMEOUT = "timeout";
    public static final String CONNECT_TIMEOUT = "connectTimeout";
    public static final String READ_TIMEOUT = "readTimeout";
    public static final String WRITE_TIMEOUT = "writeTimeout";
    public static final String SERIALIZER = "serializer";
    public static final String TRUST_ALL_CERTIFICATES = "trustAllCertificates";
    public static final String TRUST_ALL_HOSTNAMES = "trustAllHostnames";
    public static final String USE_SHARED_CONNECTION_POOL = "useSharedConnectionPool";
    public static final String MAX_IDLE_CONNECTIONS = "maxIdleConnections";
    public static final String KEEP_ALIVE_DURATION = "keepAliveDuration";
    public static final String CREDENTIALS = "credentials";
}
