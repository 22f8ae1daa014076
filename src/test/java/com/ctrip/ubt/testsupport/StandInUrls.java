package com.ctrip.ubt.testsupport;

import com.ctrip.ubt.stubs.StandInServer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Locale;

/**
 * Points the SDK's fixed http/https URLs on hosts ending in ".example" at the stand-in server
 * (stubs/server StandInServer): such a URL is opened as plain HTTP to 127.0.0.1:&lt;its http port&gt;,
 * with path and query kept. Every other URL goes to the JDK's own handlers.
 * <p>
 * The factory is installed once per JVM (URL.setURLStreamHandlerFactory can be called only once).
 * The port lives in a system property and is read at each open, so it is shared by every class
 * loader (Robolectric sandboxes load this class again) and each test can point it at its own server.
 */
public final class StandInUrls {

    /** HTTP port of the current stand-in, read whenever a ".example" URL is opened. */
    public static final String PORT_PROPERTY = "ubt.standin.httpPort";
    private static final String INSTALLED_PROPERTY = "ubt.standin.urlFactoryInstalled";

    private StandInUrls() {
    }

    /** Routes ".example" URLs to this server from now on; installs the factory on first use. */
    public static void install(StandInServer server) {
        // one lock for every class loader that loads this class
        synchronized (URL.class) {
            System.setProperty(PORT_PROPERTY, String.valueOf(server.httpPort()));
            if (System.getProperty(INSTALLED_PROPERTY) == null) {
                URL.setURLStreamHandlerFactory(new Factory());
                System.setProperty(INSTALLED_PROPERTY, "true");
            }
        }
    }

    private static final class Factory implements URLStreamHandlerFactory {
        // Made before the factory is installed, so they carry the JDK's own handlers; a URL made
        // against one of them as context inherits its handler.
        private final URL jdkHttp;
        private final URL jdkHttps;

        Factory() {
            try {
                jdkHttp = new URL("http://jdk.invalid/");
                jdkHttps = new URL("https://jdk.invalid/");
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if ("http".equals(protocol)) {
                return new Routing(jdkHttp, 80);
            }
            if ("https".equals(protocol)) {
                return new Routing(jdkHttps, 443);
            }
            return null; // the JDK's default
        }

        private final class Routing extends URLStreamHandler {
            private final URL jdkContext;
            private final int defaultPort;

            Routing(URL jdkContext, int defaultPort) {
                this.jdkContext = jdkContext;
                this.defaultPort = defaultPort;
            }

            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return isStandIn(u) ? toStandIn(u).openConnection() : toJdk(u).openConnection();
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                return isStandIn(u) ? toStandIn(u).openConnection() : toJdk(u).openConnection(p);
            }

            @Override
            protected int getDefaultPort() {
                return defaultPort;
            }

            private boolean isStandIn(URL u) {
                return u.getHost() != null && u.getHost().toLowerCase(Locale.ROOT).endsWith(".example");
            }

            private URL toStandIn(URL u) throws IOException {
                String port = System.getProperty(PORT_PROPERTY);
                if (port == null) {
                    throw new IOException("no stand-in server for " + u);
                }
                return new URL(jdkHttp, "http://127.0.0.1:" + port + u.getFile());
            }

            private URL toJdk(URL u) throws MalformedURLException {
                return new URL(jdkContext, u.toExternalForm());
            }
        }
    }
}
