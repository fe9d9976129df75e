package com.me.opmanager.server.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Handlers for http and https whose connections come from the JVM's own handlers of the protocol (the JDK's
 * HttpURLConnection / HttpsURLConnection): java.base does not export its handler classes, so the connection is
 * opened through a plain URL of the same address.
 */
public class DefaultURLStreamHandlerFactory implements URLStreamHandlerFactory {

    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL(u.toExternalForm()).openConnection();
            }
        };
    }
}
