// Stand-in for the host platform launcher com.adventnet.nms.server.HostServer: not the vendor code. Sets up a server home (settings, database, schema, host APIs), runs the servlets in Jetty and starts the process class.
package com.adventnet.nms.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.log.SystemUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.nms.commonbe.GenericBEAPIImpl;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunProcessInterface;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host launcher. A home is a directory holding conf/, state/ and logs/; its conf/server.properties
 * gives the role, ports, database, build number and the process class to start.
 */
public class HostServer {

    /** Host APIs registered in NmsUtil at start: name, class. */
    private static final String[][] HOST_APIS = {
        {"TopoAPI", "com.adventnet.nms.topodb.TopoAPI"},
        {"PollAPI", "com.adventnet.nms.poll.PollAPI"},
        {"AlertAPI", "com.adventnet.nms.alertdb.AlertAPI"},
        {"MapAPI", "com.adventnet.nms.mapdb.MapAPI"},
        {"TreeAPI", "com.adventnet.nms.fe.common.NmsTreeAPI"},
        {"UserStorageAPI", "com.adventnet.nms.store.UserStorageAPI"},
        {"NmsAuthEngineAPI", "com.adventnet.security.authorization.AuthorizationEngine"},
        {"NmsAuthAdminAPI", "com.adventnet.security.authorization.AuthorizationAdmin"},
    };

    private static String initializedRoot;
    private static final Vector<RunProcessInterface> processes = new Vector<RunProcessInterface>();
    private static final CountDownLatch stopped = new CountDownLatch(1);
    private static final String KEYSTORE_PASSWORD = "changeit";
    private static Server web;

    /**
     * java com.adventnet.nms.server.HostServer &lt;home&gt; [key=value ...] (or -Dopm.home=&lt;home&gt;).
     * When the home has no conf/ yet it is made from the template and the key=value pairs are written into its
     * conf/ (see applyOverrides). Then: init, the servlets of conf/web.xml in Jetty, PROCESS_CLASS, the event filters.
     */
    public static void main(String[] args) {
        String home = args.length > 0 ? args[0] : System.getProperty("opm.home");
        if (home == null) {
            System.err.println("usage: java com.adventnet.nms.server.HostServer <server home directory> [key=value ...]");
            System.exit(2);
        }
        Properties overrides = new Properties();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 1) {
                System.err.println("not a key=value setting: " + args[i]);
                System.exit(2);
            }
            overrides.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        try {
            if (!makeHome(new File(home), overrides) && !overrides.isEmpty()) {
                SystemUtil.cout.println("HostServer: " + new File(home, "conf") + " exists, settings on the command line ignored");
            }
            init(home);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopProcesses();
            stopWebServer();
        }, "HostServer-shutdown"));
        try {
            startWebServer();
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("HostServer: cannot start the web server", e);
            e.printStackTrace();
            System.exit(1);
        }
        String cls = NmsUtil.getParameter("PROCESS_CLASS");
        if (cls != null && !cls.trim().equals("")) {
            try {
                startProcess(cls.trim());
            } catch (Exception e) {
                NmsLogMgr.MISCERR.fail("HostServer: cannot start " + cls, e);
                e.printStackTrace();
                System.exit(1);
            }
        }
        EventMgr.initFilters();
        SystemUtil.cout.println("Server started in " + PureUtils.rootDir + " (role " + NmsUtil.getServerRole()
                + ", HTTP port " + NmsUtil.getWebServerPort() + ", HTTPS port " + NmsUtil.getParameter("HTTPS_PORT") + ")");
        try {
            stopped.await();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Starts Jetty with the servlets named in conf/web.xml: HTTP on WEBSERVER_PORT, HTTPS on HTTPS_PORT (when set)
     * with the key conf/keystore.p12, made at the first start. A servlet class that cannot be loaded is logged and skipped.
     */
    public static synchronized void startWebServer() throws Exception {
        if (web != null) {
            return;
        }
        Server server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setPort(Integer.parseInt(NmsUtil.getWebServerPort()));
        server.addConnector(http);
        String httpsPort = NmsUtil.getParameter("HTTPS_PORT");
        if (httpsPort != null && !httpsPort.trim().equals("")) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keyStore().getPath());
            ssl.setKeyStoreType("PKCS12");
            ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
            HttpConfiguration secure = new HttpConfiguration();
            secure.addCustomizer(new SecureRequestCustomizer());
            ServerConnector https = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(secure));
            https.setPort(Integer.parseInt(httpsPort.trim()));
            server.addConnector(https);
        }
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        addServlets(context);
        server.setHandler(context);
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        web = server;
    }

    /** Stops Jetty if it runs. */
    public static synchronized void stopWebServer() {
        if (web == null) {
            return;
        }
        try {
            web.stop();
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("HostServer: stopping the web server failed", e);
        }
        web = null;
    }

    /**
     * Prepares the home and the host: makes conf/ from the template (system property opm.conf,
     * default ./conf) when the home has none, sets PureUtils.rootDir, FileConstants, the server
     * parameters and PureServerUtils.url, creates the database if missing, runs conf/schema.sql,
     * creates state/, logs/ and ppm/, registers the host APIs and sets the host ready.
     * A second call for the same home does nothing. Throws IllegalStateException when the home cannot be set up.
     */
    public static synchronized void init(String home) {
        File dir = new File(home).getAbsoluteFile().toPath().normalize().toFile();
        String root = dir.getPath() + File.separator;
        if (root.equals(initializedRoot)) {
            return;
        }
        File conf = new File(dir, "conf");
        try {
            makeHome(dir, new Properties());
            PureUtils.rootDir = root;
            setFileConstants(root);
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream(new File(conf, "server.properties"))) {
                settings.load(in);
            }
            NmsUtil.loadParameters(settings);
            PureServerUtils.url = settings.getProperty("DB_URL", "").trim();
            System.setProperty("server.dir", dir.getPath());
            System.setProperty("webserver.port", NmsUtil.getWebServerPort());
            new File(dir, "state").mkdirs();
            new File(dir, "logs").mkdirs();
            new File(dir, "ppm").mkdirs();
            distributionJar(new File(FileConstants.CLASSES_DIR, "OpManagerDistribution.jar"));
            new File(FileConstants.NCM_DT_MSG_PARSER_DIR).mkdirs(); // the NCM module's message parsers
            createDatabase(PureServerUtils.url);
            runSchema(new File(conf, "schema.sql"));
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot set up the server home " + dir + ": " + e, e);
        }
        NmsUtil.relapi = RelationalAPI.getInstance();
        registerHostAPIs();
        OPMCertificateManager.getInstance(); // the home's trusted certificates serve this JVM's HTTPS connections
        GenericBEAPIImpl.getInstance().setReadyForConnection(true);
        initializedRoot = root;
        NmsLogMgr.MISCERR.log("HostServer: home " + root + " initialized, role " + NmsUtil.getServerRole(), 1);
    }

    /**
     * Makes the home's conf/ from the template (system property opm.conf, default ./conf) with the settings written into
     * it (see applyOverrides), unless the home has a conf/ already: then false.
     */
    public static boolean makeHome(File home, Properties settings) throws Exception {
        File conf = new File(home, "conf");
        if (conf.isDirectory()) {
            return false;
        }
        copyDir(new File(System.getProperty("opm.conf", "conf")).getAbsoluteFile().toPath(), conf.toPath());
        applyOverrides(conf, settings);
        return true;
    }

    /**
     * Loads a process class (public no-arg constructor), calls callMain(null) unless its constructor
     * already started it (isInitialized() true), and keeps it for stopProcesses.
     */
    public static RunProcessInterface startProcess(String className) throws Exception {
        RunProcessInterface p = (RunProcessInterface) Class.forName(className).getDeclaredConstructor().newInstance();
        processes.add(p);
        if (!p.isInitialized()) {
            p.callMain(null);
        }
        return p;
    }

    /** Calls shutDown() of every started process class (last started first), once; the host is no longer ready. */
    public static void stopProcesses() {
        RunProcessInterface[] list;
        synchronized (processes) {
            list = processes.toArray(new RunProcessInterface[0]);
            processes.clear();
        }
        for (int i = list.length - 1; i >= 0; i--) {
            try {
                list[i].shutDown();
            } catch (Throwable t) {
                NmsLogMgr.MISCERR.fail("HostServer: shutDown of " + list[i].getClass().getName() + " failed", t);
            }
        }
        GenericBEAPIImpl.getInstance().setReadyForConnection(false);
        stopped.countDown();
    }

    /** Maps the servlets of the home's conf/web.xml (the template's when the home has none). */
    private static void addServlets(ServletContextHandler context) throws Exception {
        File file = new File(FileConstants.CONF_DIR, "web.xml");
        if (!file.isFile()) {
            file = new File(System.getProperty("opm.conf", "conf"), "web.xml");
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        Hashtable<String, ServletHolder> holders = new Hashtable<String, ServletHolder>();
        NodeList servlets = doc.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element e = (Element) servlets.item(i);
            String name = text(e, "servlet-name");
            String cls = text(e, "servlet-class");
            try {
                holders.put(name, new ServletHolder(name, Class.forName(cls).asSubclass(Servlet.class)));
            } catch (ClassNotFoundException | LinkageError | ClassCastException ex) {
                NmsLogMgr.MISCERR.fail("HostServer: servlet " + cls + " cannot be loaded, not mapped", ex);
                SystemUtil.cout.println("HostServer: servlet " + cls + " cannot be loaded (" + ex + "), not mapped");
            }
        }
        NodeList mappings = doc.getElementsByTagName("servlet-mapping");
        for (int i = 0; i < mappings.getLength(); i++) {
            Element e = (Element) mappings.item(i);
            ServletHolder holder = holders.get(text(e, "servlet-name"));
            if (holder != null) {
                context.addServlet(holder, text(e, "url-pattern"));
            }
        }
    }

    private static String text(Element e, String tag) {
        return e.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** The home's HTTPS key conf/keystore.p12 (self-signed, CN=localhost, SAN localhost and 127.0.0.1), made by keytool when missing. */
    private static File keyStore() throws Exception {
        File ks = new File(FileConstants.CONF_DIR, "keystore.p12");
        if (ks.isFile()) {
            return ks;
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !ks.isFile()) {
            throw new IllegalStateException("keytool could not make " + ks + ": " + out);
        }
        NmsLogMgr.MISCERR.log("HostServer: made the HTTPS key " + ks, 1);
        SystemUtil.cout.println("HostServer: made the HTTPS key " + ks);
        return ks;
    }

    /**
     * Writes the command-line settings into a new home: NOCServerDetails.&lt;attr&gt; into NOCServerDetails.xml, AuthenticationKey
     * (a probe's installation key from Central) into AuthenticationKey.properties, any other key into server.properties.
     */
    private static void applyOverrides(File conf, Properties overrides) throws Exception {
        Path props = new File(conf, "server.properties").toPath();
        Path details = new File(conf, "NOCServerDetails.xml").toPath();
        List<String> lines = new ArrayList<String>(Files.readAllLines(props, StandardCharsets.UTF_8));
        String xml = null;
        for (String key : overrides.stringPropertyNames()) {
            String value = overrides.getProperty(key);
            if (key.startsWith("NOCServerDetails.")) {
                if (xml == null) {
                    xml = new String(Files.readAllBytes(details), StandardCharsets.UTF_8);
                }
                xml = setDetailsAttribute(xml, key.substring("NOCServerDetails.".length()), value);
                continue;
            }
            if (key.equals("AuthenticationKey")) {
                Files.write(new File(conf, "AuthenticationKey.properties").toPath(), ("AuthenticationKey=" + value + "\n").getBytes(StandardCharsets.UTF_8));
                continue;
            }
            String line = key + "=" + value.replace("\\", "\\\\");
            int i = 0;
            while (i < lines.size() && !lines.get(i).trim().startsWith(key + "=")) {
                i++;
            }
            if (i < lines.size()) {
                lines.set(i, line);
            } else {
                lines.add(line);
            }
        }
        Files.write(props, lines, StandardCharsets.UTF_8);
        if (xml != null) {
            Files.write(details, xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sets the attribute on the element that has it (Details or CustomerDetails), else adds it to Details. */
    private static String setDetailsAttribute(String xml, String attr, String value) {
        Matcher tag = Pattern.compile("<\\w*Details[^>]*\\s" + Pattern.quote(attr) + "=\"[^>]*>").matcher(xml);
        if (!tag.find() && !(tag = Pattern.compile("<Details\\b[^>]*>").matcher(xml)).find()) {
            throw new IllegalStateException("NOCServerDetails.xml has no <Details> element");
        }
        String t = tag.group();
        String v = attr + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
        Matcher a = Pattern.compile("\\s" + Pattern.quote(attr) + "=\"[^\"]*\"").matcher(t);
        t = a.find() ? t.substring(0, a.start()) + " " + v + t.substring(a.end()) : "<Details " + v + t.substring(8);
        return xml.substring(0, tag.start()) + t + xml.substring(tag.end());
    }

    private static void setFileConstants(String root) {
        String sep = File.separator;
        String confDir = root + "conf" + sep;
        FileConstants.CONF_DIR = confDir;
        FileConstants.STATE_DIR = root + "state" + sep;
        FileConstants.DBPARAMS_CONF = confDir + "database_params.conf";
        FileConstants.NOCSERVERDETAILS_XML = confDir + "NOCServerDetails.xml";
        FileConstants.EE_ERROR_PROPERTIES = confDir + "EEError.properties";
        FileConstants.EE_BUILDNO_PROPERTIES = confDir + "EEBuildNumber.properties";
        FileConstants.FLUIDICV2_IMG_DIR = "conf"; // no web client here: the home keeps its default images in conf/
        FileConstants.SUPPORT_DIR = root + "support";
        FileConstants.PATCH_DIR = root + "Patch";
        FileConstants.CLASSES_DIR = root + "classes";
        FileConstants.NCM_DYNAMIC_DT_FILE = confDir + "ncm" + sep + "NCMdynamicDTSchema.xml";
        FileConstants.NCM_DT_MSG_PARSER_DIR = confDir + "ncm" + sep + "msgparser";
        FileConstants.NCMEE_STARTUP_DOWNLOAD_FILE_PATH = confDir + "startup-download.conf";
    }

    /** The installation's update-tool jar that an upgrade copies (SUMUtil.startUpgrade): here a jar with its manifest only. */
    private static void distributionJar(File jar) throws Exception {
        if (!jar.isFile()) {
            jar.getParentFile().mkdirs();
            java.util.jar.Manifest m = new java.util.jar.Manifest();
            m.getMainAttributes().put(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
            new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar), m).close();
        }
    }

    private static void copyDir(Path from, Path to) throws Exception {
        if (!Files.isDirectory(from)) {
            throw new IllegalStateException("no conf template directory " + from + " (set -Dopm.conf)");
        }
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path src : (Iterable<Path>) walk::iterator) {
                Path dest = to.resolve(from.relativize(src).toString());
                if (Files.isDirectory(src)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Creates the PostgreSQL database named in the URL, through the postgres database, when it is missing. */
    private static void createDatabase(String url) throws SQLException {
        if (!url.startsWith("jdbc:postgresql:")) {
            throw new IllegalStateException("DB_URL must be a jdbc:postgresql: URL, found '" + url + "'");
        }
        int q = url.indexOf('?');
        String base = q < 0 ? url : url.substring(0, q);
        String query = q < 0 ? "" : url.substring(q);
        int slash = base.lastIndexOf('/');
        String db = base.substring(slash + 1);
        if (db.equals("") || base.substring(0, slash).endsWith("/")) {
            throw new IllegalStateException("DB_URL names no database: " + url);
        }
        try (Connection c = DriverManager.getConnection(base.substring(0, slash + 1) + "postgres" + query)) {
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname=?")) {
                ps.setString(1, db);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return;
                    }
                }
            }
            try (Statement st = c.createStatement()) {
                st.execute("CREATE DATABASE \"" + db.replace("\"", "\"\"") + "\"");
                NmsLogMgr.MISCERR.log("HostServer: created database " + db, 1);
            } catch (SQLException e) {
                if (!"42P04".equals(e.getSQLState())) { // 42P04: created meanwhile by another server
                    throw e;
                }
            }
        }
    }

    /**
     * Runs conf/schema.sql one statement at a time (a statement ends with ';' at the end of a line,
     * lines starting with -- are skipped). A failing statement is logged and the others still run.
     */
    private static void runSchema(File schema) throws Exception {
        if (!schema.isFile()) {
            NmsLogMgr.MISCERR.log("HostServer: no " + schema + ", no table created", 1);
            return;
        }
        int failed = 0;
        try (Connection c = RelationalAPI.getInstance().getConnection();
             BufferedReader r = Files.newBufferedReader(schema.toPath(), StandardCharsets.UTF_8)) {
            StringBuilder sql = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                String t = line.trim();
                if (t.startsWith("--") || (t.equals("") && sql.length() == 0)) {
                    continue;
                }
                sql.append(line).append('\n');
                if (t.endsWith(";")) {
                    failed += execute(c, sql.toString().trim());
                    sql.setLength(0);
                }
            }
            if (sql.toString().trim().length() > 0) {
                failed += execute(c, sql.toString().trim());
            }
        }
        if (failed > 0) {
            SystemUtil.cout.println("HostServer: " + failed + " statement(s) of " + schema + " failed, see logs/MISCERR.txt");
        }
    }

    private static int execute(Connection c, String sql) {
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        try (Statement st = c.createStatement()) {
            st.execute(sql);
            return 0;
        } catch (SQLException e) {
            NmsLogMgr.MISCERR.fail("HostServer: schema statement failed: " + sql, e);
            return 1;
        }
    }

    private static void registerHostAPIs() {
        for (String[] api : HOST_APIS) {
            try {
                NmsUtil.setAPI(api[0], Class.forName(api[1]).getDeclaredConstructor().newInstance());
            } catch (Throwable t) {
                NmsLogMgr.MISCERR.fail("HostServer: cannot register " + api[0] + " (" + api[1] + ")", t);
            }
        }
    }
}
