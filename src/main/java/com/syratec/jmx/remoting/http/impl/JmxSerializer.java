/*
 * Converts request and reply objects to and from HTTP bodies, and names the Content-Type value for
 * that encoding.
 */
package com.syratec.jmx.remoting.http.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface JmxSerializer {
    public String getHttpContentType();
    
    public void serialize(Object obj, OutputStream out) throws IOException;
    
    public Object deserialize(InputStream in) throws IOException, ClassNotFoundException;
}
