/*
 * Socket factory that delegates creation and enables TCP_NODELAY on every socket it returns,
 * turning off Nagle's algorithm so small writes go out at once. ServerConnectionHandler uses one
 * instance for all its clients.
 */
package com.syratec.jmx.remoting.http.client.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class SocketFactoryImpl extends SocketFactory {
    private final SocketFactory delegate;
    
    /**
     * If the option cannot be set, the socket is closed and the original exception is rethrown, so
     * no half-configured socket is handed out. A failure while closing is dropped in favour of
     * that first error.
     */
    private Socket setOpts(Socket sock) throws IOException {
	try {
	    sock.setTcpNoDelay(true);
	    return sock;
	} catch (IOException e) {
	    try {
		sock.close();
	    } catch (IOException e1) {
		// ignore
	    }
	    throw e;
	}
    }
    
    @Override
    public Socket createSocket() throws IOException {
	return setOpts(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
	return setOpts(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
	return setOpts(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
	return setOpts(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
	return setOpts(delegate.createSocket(address, port, localAddress, localPort));
    }
}
