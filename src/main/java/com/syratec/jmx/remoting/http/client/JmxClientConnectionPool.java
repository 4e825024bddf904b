/*
 * Read-only view of an HTTP connection pool's limits and counts, plus a way to drop its idle
 * connections.
 */
package com.syratec.jmx.remoting.http.client;

public interface JmxClientConnectionPool {
    public int getMaxIdleConnections();
    public long getKeepAliveDuration();
    public int getConnectionCount();
    public int getIdleConnectionCount();
    public void evictIdleConnections();
}
