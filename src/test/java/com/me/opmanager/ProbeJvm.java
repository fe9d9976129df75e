package com.me.opmanager;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A probe (or any main class) in a second JVM on the test classpath, so that it keeps its own statics (role, home) apart
 * from the Central of the test JVM. It runs in the project directory with -Dopm.test.db=&lt;test database&gt;_&lt;name&gt;, a
 * fresh database of its own (TestHomes in the child uses it; a launched HostServer can be given {@link #dbUrl()}).
 * Its output goes to target/homes/&lt;name&gt;.log and is kept for {@link #await}.
 */
public final class ProbeJvm implements AutoCloseable {

    public final String db;
    private final Process process;
    private final List<String> lines = new ArrayList<String>();
    private boolean ended = false;

    private ProbeJvm(String db, Process process) {
        this.db = db;
        this.process = process;
    }

    /** Starts java -cp &lt;test classpath&gt; -Dopm.test.db=&lt;db&gt; mainClass args, on a new empty database. */
    public static ProbeJvm start(String name, String mainClass, String... args) throws Exception {
        String db = System.getProperty("opm.test.db", "opm_test") + "_" + name.toLowerCase().replaceAll("[^a-z0-9]", "_");
        admin("DROP DATABASE IF EXISTS " + db, "CREATE DATABASE " + db);
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dopm.test.db=" + db);
        cmd.add(mainClass);
        for (String a : args) {
            cmd.add(a);
        }
        File log = new File(System.getProperty("opm.build.dir", "target") + "/homes/" + name + ".log").getAbsoluteFile();
        log.getParentFile().mkdirs();
        Process p = new ProcessBuilder(cmd).directory(new File("").getAbsoluteFile()).redirectErrorStream(true).start();
        ProbeJvm jvm = new ProbeJvm(db, p);
        Thread reader = new Thread(() -> jvm.read(log), "ProbeJvm-" + name);
        reader.setDaemon(true);
        reader.start();
        return jvm;
    }

    /** The JDBC URL of the probe's database. */
    public String dbUrl() {
        return TestHomes.DB_URL.replaceFirst("/[^/?]+\\?", "/" + db + "?");
    }

    /** The first output line starting with prefix; fails when the JVM ended or timeoutMs passed without one. */
    public synchronized String await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        int seen = 0;
        while (true) {
            for (; seen < lines.size(); seen++) {
                if (lines.get(seen).startsWith(prefix)) {
                    return lines.get(seen);
                }
            }
            long left = end - System.currentTimeMillis();
            if (ended || left <= 0) {
                fail("no line '" + prefix + "...' from the probe JVM (" + (ended ? "it ended" : "timeout") + "), see target/homes/*.log");
            }
            wait(left);
        }
    }

    /** Stops the JVM and drops its database. */
    public void close() throws Exception {
        process.destroy();
        if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        admin("DROP DATABASE IF EXISTS " + db);
    }

    private void read(File log) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(log, "UTF-8")) {
            String line;
            while ((line = in.readLine()) != null) {
                out.println(line);
                out.flush();
                synchronized (this) {
                    lines.add(line);
                    notifyAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            ended = true;
            notifyAll();
        }
    }

    private static void admin(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(TestHomes.DB_URL.replaceFirst("/[^/?]+\\?", "/postgres?"));
             Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }
}
