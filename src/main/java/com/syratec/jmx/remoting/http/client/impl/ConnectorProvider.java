/*
 * Creates connectors for the two HTTP-based JMX protocols. The service URL's protocol picks plain
 * or TLS transport, and every connector built here takes its id from one counter shared by the
 * class.
 */
package com.syratec.jmx.remoting.http.client.impl;

import com.syratec.jmx.remoting.http.client.JmxClientAPI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectorProvider implements JMXConnectorProvider {
    /**
     * Shared by both protocols, so ids count up from 1 across all connectors this class creates.
     */
    private static final AtomicLong ID_GENERATOR = new AtomicLong();
    
    @Override
    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException {
        String protocol = serviceURL.getProtocol();
        
        switch (protocol)  {
            case JmxClientAPI.PROTOCOL_HTTP:
                return new RemoteConnector(serviceURL, false, environment, ID_GENERATOR::incrementAndGet);
                
            case JmxClientAPI.PROTOCOL_HTTPS:
                return new RemoteConnector(serviceURL, true, environment, ID_GENERATOR::incrementAndGet);
        }
        
        log.trace("Protocol ({}) is not recognized by this provider", protocol);
        // Throwing MalformedURLException is how a JMX connector provider signals that it does not
        // handle a protocol.
        throw new MalformedURLException("Protocol (" + protocol + ") is not recognized by this provider");
    }
}
