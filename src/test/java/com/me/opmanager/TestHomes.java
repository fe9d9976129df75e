package com.me.opmanager;

import static org.junit.Assert.assertEquals;

import com.adventnet.nms.commonbe.GenericBEAPIImpl;
import com.adventnet.nms.server.HostServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.operations.server.noc.CentralServerBE;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/** Server homes of the tests, on the test database (opm_test, or the one named by -Dopm.test.db). */
public final class TestHomes {

    public static final int CENTRAL = 1;
    public static final int PROBE = 2;
    /**
     * Read once when the class loads; a child JVM gets its own database through -Dopm.test.db.
     */
    public static final String DB_URL = "jdbc:postgresql://localhost:5432/" + System.getProperty("opm.test.db", "opm_test")
            + "?user=opm&password=opm";
    /** Where the homes (and ProbeJvm's logs) are. */
    static final String HOMES = "target/homes/";

    private TestHomes() {
    }

    /**
     * Makes a fresh home target/homes/&lt;name&gt; (made by the host from the repository's conf/, with ServerRole=role and
     * DB_URL=the test database and the given "key=value" settings), empties the test database and starts the host
     * on the home (HostServer.init).
     */
    public static File home(String name, int role, String... settings) throws Exception {
        File home = freshDir(name);
        Properties p = new Properties();
        p.setProperty("ServerRole", String.valueOf(role));
        p.setProperty("DB_URL", DB_URL);
        for (String setting : settings) {
            // Split at the first '=': the value may hold '=' or be empty ("HTTPS_PORT="), and a
            // setting without '=' throws.
            p.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        HostServer.makeHome(home, p);
        // Empties the whole public schema of the test database, between making the home and
        // starting the host on it.
        sql("DROP SCHEMA public CASCADE", "CREATE SCHEMA public");
        HostServer.init(home.getPath());
        return home;
    }

    /** A Central home (home(name, CENTRAL, ...)) with HTTP on a free port and no HTTPS, unless the settings say otherwise. */
    public static File centralHome(String name, String... settings) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("WEBSERVER_PORT=" + ProbeJvm.freePort(), "HTTPS_PORT="));
        // After the defaults, so a setting with the same key wins.
        all.addAll(Arrays.asList(settings));
        return home(name, CENTRAL, all.toArray(new String[0]));
    }

    /**
     * Starts Central on the current home (the last one made): the web server and CentralServerBE, the host ready again
     * after a stopCentral. Returns its HTTP port.
     */
    public static int startCentral() throws Exception {
        GenericBEAPIImpl.getInstance().setReadyForConnection(true);
        HostServer.startWebServer();
        HostServer.startProcess(CentralServerBE.class.getName());
        return Integer.parseInt(NmsUtil.getWebServerPort());
    }

    /** Closes the probes (those not null), then stops Central's processes and web server. */
    public static void stopCentral(ProbeJvm... probes) throws Exception {
        for (ProbeJvm p : probes) {
            if (p != null) {
                // close also drops the probe's database.
                p.close();
            }
        }
        HostServer.stopProcesses();
        HostServer.stopWebServer();
    }

    /** target/homes/&lt;name&gt;, deleted if it exists. */
    static File freshDir(String name) throws Exception {
        File dir = new File(HOMES + name).getAbsoluteFile();
        if (dir.exists()) {
            try (Stream<Path> walk = Files.walk(dir.toPath())) {
                // Deepest paths first, so each directory is empty when it is deleted; failed
                // deletes are ignored. The directory itself is not made here.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        return dir;
    }

    /** Runs the statements on the test database. */
    public static void sql(String... statements) throws Exception {
        execute(DB_URL, statements);
    }

    static void execute(String url, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /** The rows of the query on the test database, each as its column values joined by '|'. */
    public static List<String> query(String sql) throws Exception {
        return query(DB_URL, sql);
    }

    static List<String> query(String url, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    // A SQL NULL appears as "null": (1, NULL, 'a') gives "1|null|a".
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Polls the value (every 100 ms, up to 60 s) until it equals expected, then asserts it: what a thread or another JVM writes. */
    public static <T> void await(String what, T expected, Callable<T> value) throws Exception {
        T now = value.call();
        // At most 600 waits of 100 ms, about 60 s. expected must not be null.
        for (int i = 0; i < 600 && !expected.equals(now); i++) {
            Thread.sleep(100);
            now = value.call();
        }
        assertEquals(what, expected, now);
    }

    /** A new instance of a singleton through its private constructor: what a server restart makes of it. */
    public static <T> T newInstance(Class<T> type) throws Exception {
        Constructor<T> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        // The singleton's own instance is left as it is; only the caller holds the new one.
        return c.newInstance();
    }
}
