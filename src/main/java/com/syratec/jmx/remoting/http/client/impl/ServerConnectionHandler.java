/*
 * Forwards MBeanServerConnection calls made on a proxy to a remote server, one HTTP POST per call.
 * Invoke packs the method name, arguments and parameter type names into a JmxCommand, the
 * serializer writes it as the request body, and processResponse turns the JmxResult into a return
 * value or a thrown exception. The constructor builds a per-handler OkHttpClient from the service
 * URL's query parameters merged with the environment map. Object methods and listener calls are
 * answered locally.
 */
package com.syratec.jmx.remoting.http.client.impl;

import static com.syratec.jmx.remoting.http.client.impl.Utils.getBoolProperty;
import static com.syratec.jmx.remoting.http.client.impl.Utils.getLongProperty;
import static com.syratec.jmx.remoting.http.client.impl.Utils.getProperty;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.syratec.jmx.remoting.http.client.JmxClientProperties;
import com.syratec.jmx.remoting.http.impl.JmxCommand;
import com.syratec.jmx.remoting.http.impl.JmxResult;
import com.syratec.jmx.remoting.http.impl.JmxSerializer;
import com.syratec.jmx.remoting.http.impl.serializers.JmxJavaSerializer;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import okio.BufferedSink;
import okio.ByteString;

@Getter(AccessLevel.PACKAGE)
class ServerConnectionHandler implements InvocationHandler {
    private static final X509TrustManager ALL_ACCEPTING_TRUST_MANAGER = new AllAcceptingTrustManager();
    private static final SSLSocketFactory ALL_ACCEPTING_SSL_SOCKET_FACTORY;
    
    static final HostnameVerifier ALL_HOSTNAME_VERIFIER = (h, s) -> true;

    /**
     * Looked up once so invoke can recognise Object's methods by Method equality.
     */
    private static final Method METHOD_HASH_CODE;
    private static final Method METHOD_EQUALS;
    private static final Method METHOD_TO_STRING;
    
    private static final SocketFactory SOCKET_FACTORY = new SocketFactoryImpl(SocketFactory.getDefault());
    
    static {
        try {
            METHOD_HASH_CODE = Object.class.getMethod("hashCode", (Class[])null);
            METHOD_EQUALS = Object.class.getMethod("equals", Object.class);
            METHOD_TO_STRING = Object.class.getMethod("toString", (Class[])null);
        } catch (NoSuchMethodException e) {
            // Rethrown as an Error because class initialisation cannot continue without these
            // lookups.
            throw new NoSuchMethodError(e.getMessage());
        }
        
        try {
            // A TLS context whose only trust manager is AllAcceptingTrustManager, used only when
            // the trustAllCertificates key is set.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[] {new AllAcceptingTrustManager()}, null);
            ALL_ACCEPTING_SSL_SOCKET_FACTORY = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
    
    private final HttpUrl url;
    private final long id;
    
    @Setter(value=AccessLevel.PACKAGE)
    private OkHttpClient client;
    
    private JmxSerializer serializer;
    private final MediaType mediaType;
    
    ServerConnectionHandler(JMXServiceURL serviceUrl, HttpUrl url, long id, Map<String, Object> environment) {
        this.url = url;
        this.id = id;
        
	OkHttpClient.Builder builder = new OkHttpClient.Builder();
	
        // Plain HTTP targets are limited to the cleartext connection spec, so no TLS negotiation
        // is attempted.
        if (!url.isHttps())
            builder.connectionSpecs(Collections.singletonList(ConnectionSpec.CLEARTEXT));
	
	builder.socketFactory(SOCKET_FACTORY);
	applyServiceUrlPath(builder, serviceUrl.getURLPath(), environment);
	
	client = builder.build();
	
	// applyEnvironment sets the serializer only for the value java, so otherwise it is still null
	// here and the Java serializer is used anyway. The media type below must be read after this.
	if (serializer == null)
	    serializer = new JmxJavaSerializer();
	
	this.mediaType = MediaType.get(serializer.getHttpContentType());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
	// Identity-based hashCode and equals give the proxy Object semantics without a network call;
	// equals is true only for the same proxy instance.
	if (method.equals(METHOD_HASH_CODE))
	    return System.identityHashCode(proxy);

	if (method.equals(METHOD_EQUALS))
	    return (proxy == args[0] ? Boolean.TRUE : Boolean.FALSE);

	if (method.equals(METHOD_TO_STRING))
	    return "JmxRemoteHttpConnection[" + url + " " + id + "]";
	
	// Every overload of both listener methods returns null without contacting the server.
	if (method.getName().equals("addNotificationListener"))
	    return null;
	
	if (method.getName().equals("removeNotificationListener"))
	    return null;
	
	// The signature lists parameter type names: getAttribute(ObjectName, String) gives
	// javax.management.ObjectName and java.lang.String. It stays null for methods without
	// parameters.
	Class<?>[] paramTypes = method.getParameterTypes();
	String[] signature = null;
	if (paramTypes.length > 0) {
	    signature = new String[paramTypes.length];
	    for (int i = 0; i < paramTypes.length; i++) {
		signature[i] = paramTypes[i].getName();
	    }
	}
	JmxCommand cmd = new JmxCommand(method.getName(), args, signature);
	
	// The command is serialized when OkHttp writes the request, not when the body object is built.
	RequestBody reqBody = new RequestBody() {
	    @Override
	    public MediaType contentType() {
		return mediaType;
	    }

	    @Override
	    public void writeTo(BufferedSink sink) throws IOException {
		serializer.serialize(cmd, sink.outputStream());
	    }
	};
	Request req = new Request.Builder().url(url).post(reqBody).build();
	// try-with-resources closes the response after processing so its connection can return to the
	// pool.
	try (Response rsp = client.newCall(req).execute()) {
	    return processResponse(rsp);
	}
    }
    
    private Object processResponse(Response rsp) throws Throwable {
        // Any non-2xx status fails with the code and message before the body is read.
        if (!rsp.isSuccessful())
            throw new IOException("HTTP request failed with \"" + rsp.code() + " " + rsp.message() + "\"");
        
        try (ResponseBody rspBody = rsp.body()) {
            Object result = serializer.deserialize(rspBody.byteStream());
            if (result == null)
                throw new IOException("Null response");
            
            if (!(result instanceof JmxResult))
                throw new IOException("Bad response class \"" + result.getClass().getName() + "\", expected \"" + JmxResult.class.getName() + "\"");
            
            JmxResult jmxResult = (JmxResult) result;
            Object data = jmxResult.getData();
            // A failed result carries the server-side exception, which is rethrown as is. A
            // checked exception not declared by the invoked method reaches the caller wrapped in
            // UndeclaredThrowableException by the proxy mechanism, and any non-Throwable payload
            // becomes an IOException.
            if (!jmxResult.isSuccess()) {
                if (data instanceof Throwable)
                    throw ((Throwable) data);
                
                if (data == null)
                    throw new IOException("Data in non-success JMX result is null");
                
                throw new IOException("Data in non-success JMX result must be Throwable but that is \"" + data.getClass().getName() + "\"");
            }
            
            return data;
        }
    }
    
    void applyEnvironment(OkHttpClient.Builder builder, Map<String, Object> env) {
	// Each timeout is optional, and an absent key keeps OkHttp's default. TIMEOUT bounds the whole
	// call, while the others bound single phases.
	Long timeout = getLongProperty(env, JmxClientProperties.TIMEOUT, null);
	if (timeout != null)
	    builder.callTimeout(timeout, MILLISECONDS);

	timeout = getLongProperty(env, JmxClientProperties.CONNECT_TIMEOUT, null);
	if (timeout != null)
	    builder.connectTimeout(timeout, MILLISECONDS);

	timeout = getLongProperty(env, JmxClientProperties.READ_TIMEOUT, null);
	if (timeout != null)
	    builder.readTimeout(timeout, MILLISECONDS);

	timeout = getLongProperty(env, JmxClientProperties.WRITE_TIMEOUT, null);
	if (timeout != null)
	    builder.writeTimeout(timeout, MILLISECONDS);

	String credential = null;
	// The library's own key wins over the standard JMXConnector.CREDENTIALS key.
	Object obj = getProperty(env, JmxClientProperties.CREDENTIALS);
	if (obj == null)
	    obj = getProperty(env, JMXConnector.CREDENTIALS);
	
	if (obj instanceof String[]) {
	    String[] creds = (String[])obj;
	    // An array needs a non-null user and password in its first two slots; a shorter or partly
	    // null array sends no credentials.
	    if (creds.length >= 2 && creds[0] != null && creds[1] != null)
		credential = Credentials.basic(creds[0], creds[1], UTF_8);
	} else if (obj instanceof String) {
	    // A plain string is base64-encoded whole, so it must already hold the user:password form
	    // that Basic authentication expects.
	    credential = "Basic " + ByteString.encodeString((String)obj, UTF_8).base64();
	}

	if (credential != null) {
	    final String basicCred = credential;
	    builder.authenticator((Route route, Response resp) -> {
		// Credentials are added only in answer to a challenge. If the challenged request already
		// carried them, returning null stops OkHttp from retrying with the same header.
		if (resp.request().header("Authorization") != null)
		    return null;

		return resp.request().newBuilder().header("Authorization", basicCred).build();
	    });
	}
	
	if (url.isHttps()) {
	    // Both trust switches default to false and are consulted only for HTTPS targets.
	    boolean b = getBoolProperty(env, JmxClientProperties.TRUST_ALL_CERTIFICATES, Boolean.FALSE);
	    if (b)
		builder.sslSocketFactory(ALL_ACCEPTING_SSL_SOCKET_FACTORY, ALL_ACCEPTING_TRUST_MANAGER);

	    b = getBoolProperty(env, JmxClientProperties.TRUST_ALL_HOSTNAMES, Boolean.FALSE);
	    if (b)
		builder.hostnameVerifier(ALL_HOSTNAME_VERIFIER);
	}
	
	// Sharing is on by default; with it off, each handler gets a private pool sized from this same
	// environment.
	boolean b = getBoolProperty(env, JmxClientProperties.USE_SHARED_CONNECTION_POOL, Boolean.TRUE);
	if (b)
	    builder.connectionPool(JmxClientAPIImpl.SHARED_CONNECTION_POOL.getPool());
	else
	    builder.connectionPool(new JmxClientConnectionPoolImpl(env).getPool());
	
	obj = getProperty(env, JmxClientProperties.SERIALIZER);
	if (obj instanceof String && "java".equalsIgnoreCase((String)obj))
	    serializer = new JmxJavaSerializer();
    }
    
    void applyServiceUrlPath(OkHttpClient.Builder builder, String urlPath, Map<String, Object> environment) {
	// One leading slash or semicolon is dropped so it is not doubled after the host.
	String path = urlPath.startsWith("/") || urlPath.startsWith(";") ? urlPath.substring(1) : urlPath;
	// Prefixing a scheme and host lets HttpUrl parse the query. For a path of /?timeout=5000 the
	// map gets timeout with the string value 5000, and a repeated name keeps its first value.
	HttpUrl url = HttpUrl.parse("http://host/" + path);
	Map<String, Object> env = new HashMap<>();
	url.queryParameterNames().forEach((name) -> env.put(name, url.queryParameter(name)));
	// the environment's settings win over the query's, and both over system properties
	env.putAll(environment);
	applyEnvironment(builder, env);
    }
}
