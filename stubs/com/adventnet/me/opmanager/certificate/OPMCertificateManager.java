// Stand-in for the host platform class com.adventnet.me.opmanager.certificate.OPMCertificateManager: not the vendor code. Keeps the home's trust store and the JVM's default SSL context.
package com.adventnet.me.opmanager.certificate;

import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust store &lt;rootDir&gt;conf/truststore.p12 (PKCS12, password "changeit"). Its certificates, plus the
 * JDK's default trust anchors, make the JVM's default SSLContext and the HttpsURLConnection default
 * socket factory; that is installed when the store is first used and after every change.
 */
public class OPMCertificateManager {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static OPMCertificateManager instance;

    private OPMCertificateManager() {
        try {
            if (new File(getTrustStorePath()).isFile()) {
                install(load());
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot load the trust store " + getTrustStorePath(), e);
        }
    }

    public static synchronized OPMCertificateManager getInstance() {
        if (instance == null) {
            instance = new OPMCertificateManager();
        }
        return instance;
    }

    public String getTrustStorePath() {
        return (PureUtils.rootDir == null ? "" : PureUtils.rootDir) + "conf" + File.separator + "truststore.p12";
    }

    /**
     * Fetches the certificate chain the HTTPS server at url presents and trusts it from now on (saved in
     * the store, default SSL context reloaded). replace: an entry already kept for that host:port is
     * replaced by the new chain; when false an existing entry is kept. Plain http URLs have no
     * certificate and are left alone.
     */
    public synchronized void trustCertificateFromURL(String url, boolean replace) throws Exception {
        URL u = new URL(url);
        if (!"https".equalsIgnoreCase(u.getProtocol())) {
            return;
        }
        int port = u.getPort() == -1 ? 443 : u.getPort();
        String alias = (u.getHost() + ":" + port).toLowerCase();
        KeyStore store = load();
        if (!replace && store.containsAlias(alias + "-0")) {
            return;
        }
        Certificate[] chain = fetchChain(u.getHost(), port);
        for (String a : Collections.list(store.aliases())) {
            if (a.startsWith(alias + "-")) {
                store.deleteEntry(a);
            }
        }
        for (int i = 0; i < chain.length; i++) {
            store.setCertificateEntry(alias + "-" + i, chain[i]);
        }
        File f = new File(getTrustStorePath());
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(f)) {
            store.store(out, PASSWORD);
        }
        install(store);
    }

    private KeyStore load() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        File f = new File(getTrustStorePath());
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                store.load(in, PASSWORD);
            }
        } else {
            store.load(null, PASSWORD);
        }
        return store;
    }

    /** The chain the server presents, read over a handshake that checks nothing (used only to fetch it). */
    private static Certificate[] fetchChain(String host, int port) throws Exception {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{trustAll}, null);
        try (SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(host, port)) {
            socket.setSoTimeout(30000);
            socket.startHandshake();
            return socket.getSession().getPeerCertificates();
        }
    }

    /** Default SSL context = the JDK's trust anchors plus every certificate of the store. */
    private static void install(KeyStore store) throws Exception {
        KeyStore merged = KeyStore.getInstance(KeyStore.getDefaultType());
        merged.load(null, null);
        TrustManagerFactory jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        jdk.init((KeyStore) null);
        int n = 0;
        for (TrustManager tm : jdk.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers()) {
                    merged.setCertificateEntry("jdk-" + (n++), c);
                }
            }
        }
        for (Enumeration<String> e = store.aliases(); e.hasMoreElements(); ) {
            String a = e.nextElement();
            if (store.isCertificateEntry(a)) {
                merged.setCertificateEntry("home-" + a, store.getCertificate(a));
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(merged);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }
}
