/*
 * Runs a probe upgrade against a Central in this JVM. UPPROBE starts at PATCH_VERSION 130000 and
 * downloads a build 130100 PPM. Central's server.properties is then raised to 130100, and Central
 * restarts in-process. After its own restart, UPPROBE must exit with code 0, having copied the PPM
 * and recorded its upgrade call. NOPPMPROBE, given a same-size PPM with one byte altered, must
 * report 350. Finally the probe's files, the recorded launcher arguments and Central's DISTOUT log
 * are checked.
 */
package com.me.opmanager.itomee.fw.sum.pdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.ProbeJvm;
import com.me.opmanager.TestHomes;
import com.me.opmanager.itomee.fw.sum.pdm.central.CentralPPMDownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J05 with a PPM and J16: a probe (second JVM, host launcher) has downloaded Central's PPM; Central is upgraded to the PPM's
 * build and restarted; the probe, restarted, is answered NEEDPATCH with the PPM's details, starts its upgrade from that PPM and
 * exits; a probe whose only PPM of that size fails validation reports "PPM File not found" (350) to Central.
 */
public class ProbeUpgradeTest {

    private static File central;
    private static ProbeJvm probe;

    @BeforeClass
    public static void setUp() throws Exception {
        central = TestHomes.centralHome("ProbeUpgradeTest");
        // PATCH_VERSION=130000 is below the PPM's build of 130100.
        probe = ProbeJvm.startProbe("UPPROBE", TestHomes.startCentral(), "PATCH_VERSION=130000");
        probe.awaitRegistration(90000);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestHomes.stopCentral(probe);
    }

    @Test
    public void probeHoldingThePPMUpgradesWhenCentralNeedsPatch() throws Exception {
        byte[] ppm = PPMDistributionTest.ppm(130100, 300000);
        PPMDistributionTest.put("OpManager_130100.ppm", ppm);
        CentralPPMDownloadManager.getInstance().sendPPMtoProbes("OpManager_130100.ppm");
        PPMDistributionTest.awaitStatus("UPPROBE", 201, 60000);
        // NOPPMPROBE joins the same Central only after UPPROBE's download has reached 201.
        ProbeJvm noPPM = ProbeJvm.startProbe("NOPPMPROBE", Integer.parseInt(NmsUtil.getWebServerPort()), "PATCH_VERSION=130000");
        try {
            noPPM.awaitRegistration(90000);
            // Both probes are stopped before Central's build changes, so each reconnects to the
            // restarted Central.
            probe.stop();
            noPPM.stop();

            // Central upgraded by the PPM and restarted at its build: its new sessions ask each probe for its patch version
            File file = new File(central, "conf/server.properties");
            Properties settings = load(file);
            settings.setProperty("BUILD_NUMBER", "130100");
            try (OutputStream out = new FileOutputStream(file)) {
                settings.store(out, null);
            }
            TestHomes.stopCentral();
            // Central restarts inside this JVM, so the new build is loaded into NmsUtil as well as
            // written to the file.
            NmsUtil.loadParameters(settings);
            TestHomes.startCentral();

            probe = probe.restart();
            byte[] other = ppm.clone(); // same size, another checksum
            // XOR 1 at 100 bytes before the end keeps the size but changes the checksum, for
            // example 0x40 becomes 0x41.
            other[other.length - 100] ^= 1;
            Files.write(new File(noPPM.home, "ppm/OpManager_130100.ppm").toPath(), other);
            noPPM = noPPM.restart();
            PPMDistributionTest.awaitStatus("NOPPMPROBE", 350, 60000);
        } finally {
            // NOPPMPROBE is closed whether or not the 350 status arrives.
            noPPM.close();
        }
        // UPPROBE must exit with code 0 within 90 seconds.
        assertEquals("the probe exits for its upgrade", 0, probe.exitCode(90000));
        assertTrue("Central answered NEEDPATCH", new String(Files.readAllBytes(new File(central, "logs/DISTOUT.txt").toPath()), "UTF-8")
                .contains("response : NEEDPATCH"));
        assertTrue(probe.output().contains("Upgrade will be started with PPM OpManager_130100.ppm"));
        File home = probe.home;
        assertArrayEquals(ppm, Files.readAllBytes(new File(home, "Patch/OpManager_130100.ppm").toPath()));
        // insdet.tmp must hold only the PPM's name, with no trailing newline.
        assertEquals("OpManager_130100.ppm", new String(Files.readAllBytes(new File(home, "Patch/insdet.tmp").toPath()), "ISO-8859-1"));
        assertArrayEquals(Files.readAllBytes(new File(home, "classes/OpManagerDistribution.jar").toPath()),
                Files.readAllBytes(new File(home, "ppm/OpManagerDistribution.jar").toPath()));
        // The launcher records the call as properties arg.N, cwd and env.*. The expected arguments
        // are -localPort, then the probe's port, -isSSLEnabled false and -isProbe true, run from
        // the probe home.
        Properties call = load(new File(home, "logs/upgradeController.args"));
        assertEquals("-localPort|" + load(new File(home, "conf/server.properties")).getProperty("WEBSERVER_PORT")
                + "|-isSSLEnabled|false|-isProbe|true|" + home.getPath(),
                String.join("|", call.getProperty("arg.1"), call.getProperty("arg.2"), call.getProperty("arg.3"), call.getProperty("arg.4"),
                        call.getProperty("arg.5"), call.getProperty("arg.6"), call.getProperty("cwd")));
        // env.regionID must be the probe name, and env.probeID its MOID on Central.
        assertEquals("UPPROBE|" + TestHomes.query("SELECT MOID FROM ManagedObject WHERE NAME = 'UPPROBE'").get(0),
                call.getProperty("env.regionID") + "|" + call.getProperty("env.probeID"));
    }

    /**
     * Reads a properties file and closes the stream even if load throws.
     */
    private static Properties load(File file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }
}
