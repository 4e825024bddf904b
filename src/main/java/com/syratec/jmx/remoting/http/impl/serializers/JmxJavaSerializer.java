/*
 * Encodes bodies with standard Java object serialization.
 */
package com.syratec.jmx.remoting.http.impl.serializers;

import com.syratec.jmx.remoting.http.impl.JmxSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class JmxJavaSerializer implements JmxSerializer {
    @Override
    public String getHttpContentType() {
        return "application/x-java-serialized-object";
    }

    @Override
    public void serialize(Object obj, OutputStream out) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(obj);
        // The flush is needed because ObjectOutputStream buffers; out is left open, so the caller
        // still owns it.
        oos.flush();
    }

    @Override
    public Object deserialize(InputStream in) throws IOException, ClassNotFoundException {
        // Each call builds a fresh ObjectInputStream, which expects the stream header that
        // serialize's fresh ObjectOutputStream writes.
        return new ObjectInputStream(in).readObject();
    }
}
