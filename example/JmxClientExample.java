/*
 * Example: what a user of the library does. Run it against the server stand-in (stubs/), see README.
 *
 * Arguments: HOST PORT [user:password] [https]
 */
import com.syratec.jmx.remoting.http.client.JmxClientAPI;
import com.syratec.jmx.remoting.http.client.JmxClientConnectionPool;
import com.syratec.jmx.remoting.http.client.JmxClientProperties;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

/**
 * Connects to the server named on the command line, makes three remote calls, prints the results
 * and the shared pool counts, then closes.
 */
public class JmxClientExample {
    public static void main(String[] args) throws Exception {
        // A trailing "https" turns on HTTPS and is not counted, so "host 9000 user:pw https" gives
        // argCount 3 and the credentials come from args[2].
        boolean https = "https".equals(args[args.length - 1]);
        int argCount = (https ? args.length - 1 : args.length);
        Map<String, Object> env = new HashMap<>();
        if (argCount > 2)
            env.put(JmxClientProperties.CREDENTIALS, args[2]);
        // the stand-in's certificate is self-signed
        env.put(JmxClientProperties.TRUST_ALL_CERTIFICATES, https);

        JMXConnector connector = JmxClientAPI.instance().connect(args[0], Integer.parseInt(args[1]), https, env);
        MBeanServerConnection connection = connector.getMBeanServerConnection();

        System.out.println("MBean count: " + connection.getMBeanCount());
        System.out.println("VmName: " + connection.getAttribute(new ObjectName("java.lang:type=Runtime"), "VmName"));
        // The empty string names the root logger, and the signature array lists parameter type
        // names so the server can pick the matching method.
        System.out.println("Root logger level: " + connection.invoke(new ObjectName("java.util.logging:type=Logging"),
                "getLoggerLevel", new Object[] {""}, new String[] {String.class.getName()}));

        // The pool counts are read while the connector is still open, before close.
        JmxClientConnectionPool pool = JmxClientAPI.instance().getSharedConnectionPool();
        System.out.println("Shared pool: " + pool.getConnectionCount() + " connections, " + pool.getIdleConnectionCount() + " idle");
        connector.close();
    }
}
