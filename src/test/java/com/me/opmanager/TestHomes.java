package com.me.opmanager;

import com.adventnet.nms.server.HostServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/** Server homes of the tests, on the test database (opm_test, or the one named by -Dopm.test.db). */
public final class TestHomes {

    public static final int CENTRAL = 1;
    public static final int PROBE = 2;
    public static final String DB_URL = "jdbc:postgresql://localhost:5432/" + System.getProperty("opm.test.db", "opm_test")
            + "?user=opm&password=opm";

    private TestHomes() {
    }

    /**
     * Makes a fresh home target/homes/&lt;name&gt; (a copy of the repository's conf/, with ServerRole=role and
     * DB_URL=the test database and the given "key=value" settings), empties the test database and starts the host
     * on the home (HostServer.init).
     */
    public static File home(String name, int role, String... settings) throws Exception {
        File home = new File(System.getProperty("opm.build.dir", "target") + "/homes/" + name).getAbsoluteFile();
        if (home.exists()) {
            try (Stream<Path> walk = Files.walk(home.toPath())) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Path from = new File("conf").getAbsoluteFile().toPath();
        Path to = new File(home, "conf").toPath();
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path src : (Iterable<Path>) walk::iterator) {
                Path dest = to.resolve(from.relativize(src).toString());
                if (Files.isDirectory(src)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        File props = new File(to.toFile(), "server.properties");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(props)) {
            p.load(in);
        }
        p.setProperty("ServerRole", String.valueOf(role));
        p.setProperty("DB_URL", DB_URL);
        for (String setting : settings) {
            p.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        try (OutputStream out = new FileOutputStream(props)) {
            p.store(out, "test home " + name);
        }
        sql("DROP SCHEMA public CASCADE", "CREATE SCHEMA public");
        HostServer.init(home.getPath());
        return home;
    }

    /** Runs the statements on the test database. */
    public static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /** The rows of the query on the test database, each as its column values joined by '|'. */
    public static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(DB_URL); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** A new instance of a singleton through its private constructor: what a server restart makes of it. */
    public static <T> T newInstance(Class<T> type) throws Exception {
        Constructor<T> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }
}
