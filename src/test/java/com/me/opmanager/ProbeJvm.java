package com.me.opmanager;

import static org.junit.Assert.fail;

import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A probe (or any main class) in a second JVM on the test classpath, so that it keeps its own statics (role, home) apart
 * from the Central of the test JVM. It runs in the project directory with -Dopm.test.db=&lt;test database&gt;_&lt;name&gt;, a
 * fresh database of its own (TestHomes in the child uses it; ProbeMain gives it to the host launcher).
 * Its output goes to target/homes/&lt;name&gt;.log and is kept for {@link #await}.
 * {@link #startProbe} starts a probe the way bin/probe.sh does (the host launcher through ProbeMain); {@link #restart}
 * stops it and starts it again on the same home and database; {@link #run} runs a static method inside it.
 */
public final class ProbeJvm implements AutoCloseable {

    /** The probe's home (startProbe), else null. */
    public final File home;
    private final String name;
    private final String db;
    private final List<String> cmd;
    private final int registrations;
    private final Process process;
    private final Thread reader;
    private final List<String> lines = new ArrayList<String>();
    private boolean ended = false;

    private ProbeJvm(String name, String db, List<String> cmd, File home) throws Exception {
        this.name = name;
        this.db = db;
        this.cmd = cmd;
        this.home = home;
        // Counted before the JVM starts. pns.txt keeps the lines of earlier starts on the same
        // home, so awaitRegistration waits for one more than this count.
        this.registrations = home == null ? 0 : registrations(home);
        File log = new File(TestHomes.HOMES + name + ".log").getAbsoluteFile();
        log.getParentFile().mkdirs();
        // Runs in this JVM's directory so relative paths such as target/homes agree. stderr is
        // merged so one reader drains both and the child never blocks on a full pipe.
        process = new ProcessBuilder(cmd).directory(new File("").getAbsoluteFile()).redirectErrorStream(true).start();
        reader = new Thread(() -> read(log), "ProbeJvm-" + name);
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts java -cp &lt;test classpath&gt; -Dopm.test.db=&lt;db&gt; mainClass args, on a new empty database. */
    public static ProbeJvm start(String name, String mainClass, String... args) throws Exception {
        return start(name, null, mainClass, args);
    }

    /**
     * A probe as bin/probe.sh starts one: the host launcher (ProbeMain) on a new home target/homes/&lt;name&gt; and
     * a new database, named (DMSID) name with a customer of that name, with free HTTP and HTTPS ports, Central at
     * localhost:centralPort and the installation key of Central (this JVM); more key=value settings for the new home may
     * follow. It registers by itself: see awaitRegistration.
     */
    public static ProbeJvm startProbe(String name, int centralPort, String... settings) throws Exception {
        File home = TestHomes.freshDir(name);
        List<String> args = new ArrayList<String>(Arrays.asList(home.getPath(), "ServerRole=2", "WEBSERVER_PORT=" + freePort(),
                "HTTPS_PORT=" + freePort(), "PROCESS_CLASS=com.me.opmanager.extranet.remote.operations.server.probe.RegionalServerBE",
                "EVENT_FILTERS=com.me.opmanager.extranet.remote.communication.di.probe.RegionalAlertFilter",
                "NOCServerDetails.NOCServerName=localhost", "NOCServerDetails.NOCServerPort=" + centralPort,
                "NOCServerDetails.DMSID=" + name, "NOCServerDetails.CustomerName=" + name,
                "AuthenticationKey=" + ProbeAuthenticationHandler.getInstance().getInstallationKey()));
        args.addAll(Arrays.asList(settings));
        return start(name, home, ProbeMain.class.getName(), args.toArray(new String[0]));
    }

    private static ProbeJvm start(String name, File home, String mainClass, String... args) throws Exception {
        // Lower case, with anything outside a-z0-9 as '_', since the name goes unquoted into SQL:
        // "Probe-1" gives opm_test_probe_1.
        String db = System.getProperty("opm.test.db", "opm_test") + "_" + name.toLowerCase().replaceAll("[^a-z0-9]", "_");
        // Dropped first so a database left by an aborted run does not make CREATE fail.
        admin("DROP DATABASE IF EXISTS " + db, "CREATE DATABASE " + db);
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dopm.test.db=" + db);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        return new ProbeJvm(name, db, cmd, home);
    }

    /** A port free at the moment. */
    public static int freePort() throws Exception {
        // The port is free once the socket closes; another process may take it before the probe
        // binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The rows of the query on the probe's database, each as its column values joined by '|' (as TestHomes.query). */
    public List<String> query(String sql) throws Exception {
        return TestHomes.query(url(db), sql);
    }

    /** The first output line starting with prefix; fails when the JVM ended or timeoutMs passed without one. */
    public String await(String prefix, long timeoutMs) throws InterruptedException {
        return await(prefix, timeoutMs, 0);
    }

    private synchronized String await(String prefix, long timeoutMs, int from) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        int seen = from;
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
            // left is above 0 here; wait(0) would wait with no time limit.
            wait(left);
        }
    }

    /** Everything the JVM has printed so far. */
    public synchronized String output() {
        return String.join("\n", lines);
    }

    /** Waits up to timeoutMs for the JVM to end by itself: its exit code, or -1 while it still runs. */
    public int exitCode(long timeoutMs) throws InterruptedException {
        return process.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS) ? process.exitValue() : -1;
    }

    /**
     * Waits until the probe has recorded Central's answer to its ID request of this start: SPPIDRequestListener then pushes
     * "refreshProbeDetails" to its clients (logs/pns.txt of the home). Fails when the JVM ended or timeoutMs passed.
     */
    public void awaitRegistration(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Needs the home set by startProbe.
        while (registrations(home) <= registrations) {
            synchronized (this) {
                if (ended || System.currentTimeMillis() > end) {
                    fail("probe " + name + " did not register (" + (ended ? "it ended" : "timeout") + "), see target/homes/" + name + ".log");
                }
            }
            Thread.sleep(200);
        }
    }

    /** Runs the public static no-argument method ("Class#method") in the probe (ProbeMain) and returns what it returned. */
    public String run(String action, long timeoutMs) throws Exception {
        int from;
        synchronized (this) {
            // Taken before the command is written, so its RESULT line cannot be missed and an
            // older answer to the same action is not matched.
            from = lines.size();
        }
        OutputStream in = process.getOutputStream();
        in.write((action + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        String prefix = "RESULT " + action + " ";
        return await(prefix, timeoutMs, from).substring(prefix.length());
    }

    /** Stops the JVM (SIGTERM: a launched host runs its shutdown hook) and starts it again on the same home and database. */
    public ProbeJvm restart() throws Exception {
        stop();
        // The new instance counts pns.txt again and keeps the database, unlike start, which
        // recreates it.
        return new ProbeJvm(name, db, cmd, home);
    }

    /** Stops the JVM; its database stays. */
    public void stop() throws Exception {
        process.toHandle().destroy(); // SIGTERM; unlike Process.destroy it leaves the output open, read to its end
        // 20 s for the shutdown hook, then a forced kill.
        if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        // So the log file holds the whole output before the caller reads it.
        reader.join(5000);
    }

    /** Stops the JVM and drops its database. */
    public void close() throws Exception {
        stop();
        admin("DROP DATABASE IF EXISTS " + db);
    }

    private static int registrations(File home) throws Exception {
        Path pns = new File(home, "logs/pns.txt").toPath();
        int n = 0;
        if (Files.isRegularFile(pns)) {
            for (String line : Files.readAllLines(pns, StandardCharsets.UTF_8)) {
                n += line.contains("\"refreshProbeDetails\"") ? 1 : 0;
            }
        }
        return n;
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
            // After destroy the stream may fail; the error is printed only while the process still
            // lives.
            if (process.isAlive()) {
                e.printStackTrace();
            }
        }
        // Set after the last line is in lines, so an awaiter scans every line before it reports
        // the end.
        synchronized (this) {
            ended = true;
            notifyAll();
        }
    }

    private static void admin(String... statements) throws Exception {
        // Connects to the postgres database, since PostgreSQL cannot drop the database a session
        // is connected to.
        TestHomes.execute(url("postgres"), statements);
    }

    /** The test database's URL with another database. */
    private static String url(String db) {
        // Replaces the last path segment before '?': ".../opm_test?user=opm..." with "x" gives
        // ".../x?user=opm...". A URL without '?' stays unchanged.
        return TestHomes.DB_URL.replaceFirst("/[^/?]+\\?", "/" + db + "?");
    }
}
