/*
 * Runs a whole Central in this JVM, serving HTTP, and a probe in a second JVM, and checks what the
 * two do together. The tests share the probe, its MOID and a second probe, PMOTHER, that is
 * registered but never started, and they depend on one another: j22 restarts the probe and j23
 * reads caches filled by registration. That is why they run in name order, with the z test, which
 * deletes the running probe, last. setUp maps ApiServlet into Central's web.xml before Central
 * starts, then waits for the probe to register and for its upgrade row to be written.
 */
package com.me.opmanager.extranet.remote.services.noc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.ProbeJvm;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J21-J23 on a running Central (this JVM, servlets over HTTP) with a probe started by the host launcher in a second JVM:
 * the probe's settings applied on both sides, its certificate trusted, an API request for its device answered by it,
 * its build stored, the caches refreshed, and, deleted while it runs, the probe shuts down. Run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProbeManagementTest {

    /**
     * Central's home; web.xml, the truststore and logs/pns.txt are read from under it.
     */
    private static File home;
    private static int port;
    /**
     * Replaced in j22 by the handle that restart returns, which later tests use.
     */
    private static ProbeJvm probe;
    /**
     * The probe's MOID as text, spliced into SQL or parsed to a long as each call needs.
     */
    private static String moID;

    @BeforeClass
    public static void setUp() throws Exception {
        // The web.xml must be edited before startCentral, since the web server reads it only when
        // it starts.
        home = TestHomes.centralHome("ProbeManagementTest");
        addApi(home);
        port = TestHomes.startCentral();
        probe = ProbeJvm.startProbe("PMPROBE", port);
        // Waits up to 60000 ms for the second JVM to finish registering.
        probe.awaitRegistration(60000);
        CentralProbesTest.waitFor("SELECT 1 FROM EEUpgradeDetails WHERE PROBENAME = 'PMPROBE'");
        moID = TestHomes.query("SELECT MOID FROM ManagedObject WHERE NAME = 'PMPROBE'").get(0);
        CentralProbesTest.register("PMOTHER", "Other", false, System.currentTimeMillis()); // a second probe, never started
        CentralProbesTest.waitFor("SELECT 1 FROM EEUpgradeDetails WHERE PROBENAME = 'PMOTHER'");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestHomes.stopCentral(probe);
    }

    /** Maps ApiServlet at /api/* in the home's web.xml (read when the home's web server starts). */
    private static void addApi(File home) throws Exception {
        // Each home is edited once, Central's in setUp and the probe's in j22; a second edit of
        // the same file would map the servlet twice.
        Path web = new File(home, "conf/web.xml").toPath();
        Files.writeString(web, Files.readString(web).replace("</web-app>", "<servlet><servlet-name>Api</servlet-name><servlet-class>"
                + ApiServlet.class.getName() + "</servlet-class></servlet><servlet-mapping><servlet-name>Api</servlet-name>"
                + "<url-pattern>/api/*</url-pattern></servlet-mapping></web-app>"));
    }

    private static int pushes() throws Exception {
        // Counts exact refresh push lines, so a test can compare the count before and after an
        // action.
        return Collections.frequency(Files.readAllLines(new File(home, "logs/pns.txt").toPath()), "ALL\t{\"refreshProbeDetails\":{}}");
    }

    @Test
    public void j21SettingsAreAppliedOnBothSidesAndTheProbeCertificateIsTrustedAtStart() throws Exception {
        RegionalServerHandler rsh = RegionalServerHandler.getInstance();
        Properties server = new Properties();
        // The probe's real HTTPS port is read from its own server.properties so that the NAT
        // settings point at the running probe.
        try (InputStream in = new FileInputStream(new File(probe.home, "conf/server.properties"))) {
            server.load(in);
        }
        String https = server.getProperty("HTTPS_PORT");
        Properties settings = new Properties();
        // Each entry is split at its first '=' into a key and a value.
        for (String s : Arrays.asList("name=PMPROBE", "probeName=PMPROBE", "displayName=Probe East", "natName=localhost", "natProtocol=https",
                "natPort=" + https, "serverMode=PRIMARY", "contactPerson=Ann", "contactEmail=ann@example.com")) {
            settings.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        assertTrue(rsh.updateProbeNATSettings(settings));
        // The probe URL is built from natProtocol, natName and natPort, all set above.
        assertEquals("https://localhost:" + https, rsh.getProbeURL(Long.parseLong(moID)));
        // The same joined query runs on Central and on the probe, so both sides must hold the same
        // display name, contact and natPort.
        String applied = "SELECT mo.DISPLAYNAME, ci.CONTACTPERSON, ci.CONTACTEMAIL, u.PROPVAL FROM ManagedObject mo JOIN CustomerInfo ci ON "
                + "ci.CUSTOMERID = mo.SITEID JOIN TOPOUSERPROPS u ON u.NAME = mo.NAME AND u.PROPNAME = 'natPort' WHERE mo.NAME = 'PMPROBE'";
        List<String> expected = Collections.singletonList("Probe East|Ann|ann@example.com|" + https);
        assertEquals(expected, TestHomes.query(applied));
        // Polls the probe's own database until the update has reached it.
        TestHomes.await("the probe applied Central's update (450)", expected, () -> probe.query(applied));

        File trustStore = new File(home, "conf/truststore.p12");
        // The truststore exists only if the URL change made Central trust the probe; deleting it
        // shows whether a fresh start trusts the probe again.
        assertTrue("trusted when the URL changed", trustStore.delete());
        // A new handler instance does what Central's start does, which writes the probe's
        // certificate back into the truststore.
        TestHomes.newInstance(RegionalServerHandler.class); // what Central's start makes
        // Loading fails while the file is still missing, so the supplier returns false and await
        // tries again until the alias for the probe's host and port appears.
        TestHomes.await("the probe's certificate is trusted at start", true, () -> {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(trustStore)) {
                store.load(in, "changeit".toCharArray());
            } catch (Exception e) {
                return false;
            }
            return store.containsAlias("localhost:" + https + "-0");
        });

        // Adds a STANDBY row so that deleting in STANDBY mode removes only that row, leaving the
        // PRIMARY row and the probe's key in place.
        TestHomes.sql("INSERT INTO FailOverDetails VALUES ('localhost', 'http', 1, 'PASSIVE', 'STANDBY', " + moID + ")");
        assertTrue(rsh.deleteRegionalServer("PMPROBE", "STANDBY"));
        assertEquals(Collections.singletonList("PRIMARY"), TestHomes.query("SELECT SERVERMODE FROM FailOverDetails WHERE ID = " + moID));
        assertTrue(ProbeAuthenticationHandler.getInstance().isRegionExists("PMPROBE"));
    }

    @Test
    public void j22ApiRequestForADeviceIsAnsweredByItsProbeAndTheLowestProbeBuildIsReported() throws Exception {
        // The probe needs ApiServlet too in order to answer a forwarded request, and it reads
        // web.xml only on start, hence the restart.
        addApi(probe.home);
        probe = probe.restart();
        probe.awaitRegistration(60000);
        assertEquals("stored at the warm start", Collections.singletonList("130000"),
                TestHomes.query("SELECT BUILD_NUMBER FROM ProbeDetails WHERE PROBEID = " + moID));
        // Gives PMOTHER a lower build than PMPROBE's 130000, so the reported probe version must be
        // 129000.
        TestHomes.sql("INSERT INTO ProbeDetails SELECT MOID, 129000 FROM ManagedObject WHERE NAME = 'PMOTHER'");
        assertEquals(129000L, DistributedNocUtil.getInstance().getProbeVersion("192.0.2.1"));

        // A device under PMPROBE, so that an API request naming it goes to that probe.
        TestHomes.sql("INSERT INTO ManagedObject (NAME, CLASSNAME, TYPE, MOID, PROBEID, MANAGED) VALUES ('pmdev', "
                + "'com.adventnet.nms.topodb.Node', 'Node', 900301, " + moID + ", true)");
        // probeReqToken and probeReqValue name the device; the JSON answer shows that PMPROBE
        // answered, with the same path, the device and its API key stored at Central.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port
                + "/api/json/device/getDeviceSummary?probeReqToken=deviceName&probeReqValue=pmdev").openConnection();
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("PMPROBE /api/json/device/getDeviceSummary pmdev", answer.get("probe") + " " + answer.get("uri") + " " + answer.get("device"));
        assertEquals(TestHomes.query("SELECT APIKEY FROM CommunicationKeys WHERE PROBEID = 'PMPROBE'").get(0), answer.get("probeApiKey"));
    }

    @Test
    public void j23CachesFollowRegistrationAndCustomerChangeAndTheRefreshIsPushed() throws Exception {
        OpmeeHandler cache = OpmeeHandler.getInstance();
        assertTrue(cache.getAllProbeNames().containsAll(Arrays.asList("PMPROBE", "PMOTHER")));
        // The probe's customer, whose rename below must trigger exactly one refresh push.
        long site = cache.getCustomerIDForProbe(Long.parseLong(moID));
        int pushed = pushes();
        Hashtable<String, String> customer = new Hashtable<String, String>();
        customer.put("CustomerName", "East Site");
        customer.put("Organisation", "East");
        customer.put("ContactPerson", "Ann");
        customer.put("ContactEmail", "ann@example.com");
        assertTrue(CustomerHandler.getInstance().updateCustomerDetails(site, customer));
        assertEquals(pushed + 1, pushes());
        // The customer map is read with the MSP flag set, and the flag is cleared in the finally
        // block.
        NmsUtil.isMSPCentral = true;
        try {
            assertEquals("East Site", cache.getCustomerMap().get(String.valueOf(site)));
        } finally {
            NmsUtil.isMSPCentral = false;
        }
    }

    @Test
    public void zDeletedProbeThatStillRunsIsToldToShutDown() throws Exception {
        // Deletes the probe while its JVM still runs, so its next request is refused as not
        // registered.
        assertTrue(RegionalServerHandler.getInstance().deleteRegionalServer("PMPROBE", "PRIMARY"));
        probe.await("This DMS may not be a registered one", 60000);
        // The exit code is awaited before the error file is read, so the session threads have
        // finished writing it.
        probe.exitCode(60000); // every session thread told has written the error file by then
        Properties error = new Properties();
        try (InputStream in = new FileInputStream(new File(probe.home, "conf/EEError.properties"))) {
            error.load(in);
        }
        assertEquals("EE_PROBE_ID_CHECK_FAILURE", error.getProperty("Check"));
    }
}
