/*
 * Drives real PPM distribution from Central in this JVM to a probe JVM and checks the
 * EEUpgradeDetails rows and the pushed statuses that result. ppm() builds the package, put()
 * places it in SUM_DIR, and CentralPPMDownloadManager sends it. send() then waits for the new
 * CentralPDMHandler entry of PPMPROBE, so a test can synchronize on that entry while it inspects
 * or changes state. All tests share one Central and one probe. Most tests that send a PPM end by
 * waiting for PPMFAKE to reach 240, so the next test starts from a settled batch.
 */
package com.me.opmanager.itomee.fw.sum.pdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.ProbeJvm;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.services.noc.CentralProbesTest;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.itomee.fw.sum.RegionalSUMUtil;
import com.me.opmanager.itomee.fw.sum.SUMConstants;
import com.me.opmanager.itomee.fw.sum.pdm.central.CentralPDMHandler;
import com.me.opmanager.itomee.fw.sum.pdm.central.CentralPPMDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J15: Central (this JVM) sends a PPM to a probe run by the host launcher in a second JVM; the probe downloads it in frames
 * through EEUpgradeServlet and reports its status. PPMFAKE, registered here, is a second probe that never downloads.
 * A download is held at a chosen point by holding the monitor of Central's CentralPDMHandler of the probe.
 */
public class PPMDistributionTest {

    private static ProbeJvm probe;
    private static long probeID;

    @BeforeClass
    public static void setUp() throws Exception {
        // The limit is set before Central starts; secondProbeWaitsForTheDownloadLimit relies on
        // it.
        System.setProperty("PPM_DOWNLOAD_LIMIT", "1");
        TestHomes.centralHome("PPMDistributionTest");
        probe = ProbeJvm.startProbe("PPMPROBE", TestHomes.startCentral());
        probe.awaitRegistration(90000);
        CentralProbesTest.register("PPMFAKE", "DefaultCustomer", false, System.currentTimeMillis());
        // HAVING COUNT(*) = 2 returns a row only once both probes have their EEUpgradeDetails row,
        // so waitFor blocks until then.
        CentralProbesTest.waitFor("SELECT 1 FROM EEUpgradeDetails WHERE PROBENAME IN ('PPMPROBE', 'PPMFAKE') HAVING COUNT(*) = 2");
        DistributedNocUtil.getInstance().updateProbeCache(); // PPMFAKE came after the cache was loaded
        // probeID is PPMPROBE's MOID. It is the key looked up in CentralPDMHandler.probeHandlers
        // and in the pushed status JSON.
        probeID = Long.parseLong(TestHomes.query("SELECT MOID FROM ManagedObject WHERE NAME = 'PPMPROBE'").get(0));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestHomes.stopCentral(probe);
    }

    @Test
    public void missingFileAndOlderBuildAreRefused() throws Exception {
        // Old_129000.ppm is written, but Nothing.ppm is never written, so each name hits a
        // different refusal.
        put("Old_129000.ppm", ppm(129000, 10));
        assertRefused("Nothing.ppm", "PPM Error:The PPM file is not present on the Central server. Upload it again.");
        assertRefused("Old_129000.ppm", "PPM Error:The PPM Old_129000.ppm cannot be applied: its build number is not above the build number"
                + " of the Central server.");
    }

    /** The probe holds half of the PPM: it asks for the rest only, and reports its progress while Central holds the download. */
    @Test
    public void probeResumesAPartialDownloadAndReportsItsProgress() throws Exception {
        byte[] ppm = ppm(130100, 2000000);
        put("Resume_130100.ppm", ppm);
        File onProbe = new File(probe.home, "ppm/Resume_130100.ppm");
        // Writing the first 1,000,000 of the 2,000,000 bytes leaves only the rest to fetch, so the
        // first progress reported is 49 or 50 percent.
        Files.write(onProbe.toPath(), Arrays.copyOf(ppm, ppm.length / 2));
        // pushedFrom marks the current end of pns.txt, so only statuses pushed during this test
        // are parsed later.
        long pushedFrom = pushed().length();
        Object handler = send("Resume_130100.ppm");
        String progress;
        synchronized (handler) {
            // awaitStatus runs inside the held block, so the 220 row is read before the download
            // can complete.
            progress = awaitStatus("PPMPROBE", 220, 30000);
        }
        assertTrue(progress, progress.matches("220\\|Download in progress: (49|50)% completed\\.\\|Resume_130100\\.ppm"));
        assertEquals("201|The PPM has been downloaded.|Resume_130100.ppm", awaitStatus("PPMPROBE", 201, 30000));
        assertArrayEquals(ppm, Files.readAllBytes(onProbe.toPath()));
        // pushed right after the row is written
        TestHomes.await("the status Central pushes follows", Arrays.asList("240", "230", "220", "201"), () -> pushedStatuses(pushedFrom));
        // PPMFAKE must finish at 240 before the next test sends another PPM.
        awaitStatus("PPMFAKE", 240, 10000);
    }

    /** Central's file changes under a download: the probe fetches it three times, then reports 250 with its logs. */
    @Test
    public void corruptedDownloadEndsIn250WithTheFailedLogsUploaded() throws Exception {
        put("Corrupt_130100.ppm", ppm(130100, 1200000));
        File zip = new File(FileConstants.SUPPORT_DIR, "PPMPROBE_failed.zip");
        // The old zip is deleted first, so the ZipFile opened later can only be this run's upload.
        zip.delete();
        Object handler = send("Corrupt_130100.ppm");
        synchronized (handler) {
            // Writing back one byte XOR 0xff keeps the file length but changes its contents, for
            // example 0x12 becomes 0xed. The change happens while the download is held.
            try (RandomAccessFile f = new RandomAccessFile(new File(SUMConstants.SUM_DIR, "Corrupt_130100.ppm"), "rw")) {
                f.seek(f.length() - 100);
                int b = f.read();
                f.seek(f.length() - 100);
                f.write(b ^ 0xff);
            }
        }
        assertEquals("250|The PPM download failed. See the <a href=\"/support/PPMPROBE_failed.zip\">failed logs</a>.|Corrupt_130100.ppm",
                awaitStatus("PPMPROBE", 250, 60000));
        try (ZipFile logs = new ZipFile(zip)) {
            // The entry must exist and be non-empty; getEntry returns null for a missing name,
            // which fails the test.
            assertTrue("the probe's smart update log is uploaded", logs.getEntry("smartUpdate.txt.0").getSize() > 0);
        }
        awaitStatus("PPMFAKE", 240, 10000);
    }

    /** The probe's upload of an empty failed-log zip ends, and Central stores it. */
    @Test(timeout = 30000)
    public void emptyFileIsSentToCentral() throws Exception {
        Properties p = new Properties();
        p.put("centralHost", "localhost");
        // These settings point RegionalSUMUtil, inside this JVM, at Central's own web server port
        // with PPMPROBE's auth key and ID.
        p.put("centralPort", Integer.parseInt(NmsUtil.getWebServerPort()));
        p.put("centralProtocol", "http");
        p.put("authKey", ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion("PPMPROBE"));
        p.put("probeName", "PPMPROBE");
        p.put("probeID", String.valueOf(probeID));
        p.put("loggerName", "opmanager.ee.smartupdate");
        RegionalSUMUtil.getInstance().init(p);
        File logs = new File(PureUtils.rootDir, "logs");
        // createNewFile gives a zero-length zip. The test's 30-second timeout fails it if the
        // upload of an empty body never ends.
        new File(logs, "EMPTY_failed.zip").createNewFile();
        RegionalSUMUtil.getInstance().sendDataToCentral(null, true, logs.getPath(), "EMPTY_failed.zip");
        File stored = new File(FileConstants.SUPPORT_DIR, "EMPTY_failed.zip");
        assertTrue(stored.exists());
        assertEquals(0, stored.length());
    }

    /** The disk space check before a download, where the decimal separator is a comma. */
    @Test
    public void diskSpaceIsCheckedInACommaLocale() {
        Locale locale = Locale.getDefault();
        // In the GERMANY locale, 1.5 formats as "1,5". The finally restores the old default so
        // later tests format numbers as before.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(SUMUtil.getInstance().checkDiskSpace(0));
            // A zero requirement must pass and 1e12 must not, so both outcomes of the check are
            // exercised.
            assertFalse(SUMUtil.getInstance().checkDiskSpace(1e12));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void ppmPlacedByHandIsFoundWhenAutoDownloadIsOff() throws Exception {
        // Turning auto download off for probeID is undone in the finally, so later tests see it on
        // again.
        assertTrue(SUMUtil.getInstance().saveDetails(null, probeID, false));
        try {
            byte[] ppm = ppm(130100, 900000);
            put("Manual_130100.ppm", ppm);
            CentralPPMDownloadManager.getInstance().sendPPMtoProbes("Manual_130100.ppm");
            // At 230 the probe has not fetched the file. Only after the bytes are written by hand
            // into its ppm folder must it reach 201.
            awaitStatus("PPMPROBE", 230, 30000);
            Files.write(new File(probe.home, "ppm/Manual_130100.ppm").toPath(), ppm);
            assertEquals("201|The PPM has been downloaded.|Manual_130100.ppm", awaitStatus("PPMPROBE", 201, 90000));
            // The probe's own database must show status 201 with AUTODOWNLOAD still false.
            assertEquals("t|f", probe.query("SELECT STATUS = 201, AUTODOWNLOAD FROM EEUpgradeDetails").get(0));
        } finally {
            SUMUtil.getInstance().saveDetails(null, probeID, true);
        }
        awaitStatus("PPMFAKE", 240, 10000);
    }

    /** With PPM_DOWNLOAD_LIMIT=1 PPMFAKE, back up while PPMPROBE downloads, gets its request only when that download ends. */
    @Test
    public void secondProbeWaitsForTheDownloadLimit() throws Exception {
        put("Limit_130100.ppm", ppm(130100, 700000));
        DistributedNocUtil.getInstance().changeStatus(1, "PPMFAKE");
        Object handler = send("Limit_130100.ppm");
        synchronized (handler) {
            // The change to 5 happens while PPMPROBE's download is held, so PPMFAKE's row must
            // still read 210 after the 3-second sleep.
            DistributedNocUtil.getInstance().changeStatus(5, "PPMFAKE");
            Thread.sleep(3000);
            assertEquals("210", TestHomes.query("SELECT STATUS FROM EEUpgradeDetails WHERE PROBENAME = 'PPMFAKE'").get(0));
        }
        awaitStatus("PPMPROBE", 201, 30000);
        awaitStatus("PPMFAKE", 240, 10000);
    }

    @Test
    public void probeThatWasDownGetsTheRequestWhenItReconnects() throws Exception {
        byte[] ppm = ppm(130100, 800000);
        put("Later_130100.ppm", ppm);
        probe.stop();
        CentralPPMDownloadManager.getInstance().sendPPMtoProbes("Later_130100.ppm");
        awaitStatus("PPMPROBE", 210, 10000); // the probe said it shut down: its request waits
        // restart returns a new ProbeJvm. It is stored back in the static field so that tearDown
        // stops the running one.
        probe = probe.restart();
        assertEquals("201|The PPM has been downloaded.|Later_130100.ppm", awaitStatus("PPMPROBE", 201, 90000));
        assertArrayEquals(ppm, Files.readAllBytes(new File(probe.home, "ppm/Later_130100.ppm").toPath()));
        awaitStatus("PPMFAKE", 240, 10000);
    }

    /** A PPM: a zip whose html/About.properties holds BUILD_NUMBER=build, with size random bytes beside it. */
    static byte[] ppm(int build, int size) throws Exception {
        byte[] payload = new byte[size];
        // Seeding Random with size makes the payload repeatable: two calls with the same size
        // produce identical bytes.
        new Random(size).nextBytes(payload);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("html/About.properties"));
            zip.write(("BUILD_NUMBER=" + build + "\n").getBytes("ISO-8859-1"));
            zip.putNextEntry(new ZipEntry("lib/payload.bin"));
            zip.write(payload);
        }
        return out.toByteArray();
    }

    /** Uploads the PPM to Central's SUM folder. */
    static void put(String name, byte[] ppm) throws Exception {
        // mkdirs covers a SUM_DIR not yet created. Files.write replaces any file already of that
        // name.
        new File(SUMConstants.SUM_DIR).mkdirs();
        Files.write(new File(SUMConstants.SUM_DIR, name).toPath(), ppm);
    }

    /** Central's EEUpgradeDetails row of the probe, "STATUS|DESCRIPTION|PPMNAME", once it has the status. */
    static String awaitStatus(String probeName, int status, long timeoutMs) throws Exception {
        String sql = "SELECT STATUS, DESCRIPTION, PPMNAME FROM EEUpgradeDetails WHERE PROBENAME = '" + probeName + "'";
        // Polls every 100 ms until the deadline. get(0) assumes the probe's row already exists,
        // and a status never reached ends in fail with the last row.
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(100)) {
            String row = TestHomes.query(sql).get(0);
            // The trailing "|" keeps status 20 from matching a row that starts with 201.
            if (row.startsWith(status + "|")) {
                return row;
            }
        }
        fail(probeName + " never reached " + status + ": " + TestHomes.query(sql));
        // fail always throws; the return exists only because the method must return a value.
        return null;
    }

    /** Sends the PPM and returns Central's handler of PPMPROBE's download once the probe has made it (handshake). */
    private static Object send(String name) throws Exception {
        // The previous handler is read first, so a handler left from an earlier download is not
        // taken for the new one.
        Object before = CentralPDMHandler.probeHandlers.get(probeID);
        CentralPPMDownloadManager.getInstance().sendPPMtoProbes(name);
        // 300 tries of 10 ms give the probe about 3 seconds to make its handshake.
        for (int i = 0; i < 300; i++) {
            Object handler = CentralPDMHandler.probeHandlers.get(probeID);
            if (handler != null && handler != before) {
                return handler;
            }
            Thread.sleep(10);
        }
        fail("PPMPROBE did not start downloading " + name);
        return null;
    }

    private static void assertRefused(String name, String message) {
        try {
            CentralPPMDownloadManager.getInstance().sendPPMtoProbes(name);
            fail(name + " was sent");
        } catch (Exception e) {
            // The refusal must arrive as an exception whose message matches exactly.
            assertEquals(message, e.getMessage());
        }
    }

    private static File pushed() {
        return new File(PureUtils.rootDir, "logs/pns.txt");
    }

    /** The statuses of PPMPROBE pushed to the browsers after the first bytes of logs/pns.txt. */
    private static List<String> pushedStatuses(long from) throws Exception {
        byte[] all = Files.readAllBytes(pushed().toPath());
        // Matches the probe ID as a JSON key followed by an object holding "STATUS":"n", and [^}]*
        // keeps the match inside that one object. For example, "101":{"STATUS":"220"} yields 220.
        Matcher m = Pattern.compile("\"" + probeID + "\":\\{[^}]*\"STATUS\":\"(\\d+)\"")
                .matcher(new String(all, (int) from, all.length - (int) from, "UTF-8"));
        List<String> statuses = new ArrayList<String>();
        while (m.find()) {
            statuses.add(m.group(1));
        }
        return statuses;
    }
}
