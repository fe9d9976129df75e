package com.me.opmanager.extranet.remote.operations.server.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.ProbeJvm;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.https.probe.SPPHttpsRequest;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.noc.CentralProbesTest;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * J02-J04, J10 end to end: Central in this JVM serves the real servlets over HTTP and HTTPS; a probe started by the host launcher
 * in a second JVM registers with the installation key, and started again it comes back warm with its own key and adds nothing
 * twice, also after its switch to HTTPS. The servlet answers wrong, unknown and missing keys and a GET with 403/401.
 */
public class ProbeRegistrationTest {

    /** The probe's records, as Central and the probe keep them: Region MO, customer and its map, upgrade row, key. */
    private static final String RECORDS = "SELECT mo.NAME, mo.MOID, ci.CUSTOMERNAME, u.STATUS, k.AUTHKEY FROM ManagedObject mo "
            + "JOIN RegionalServerInfo ri ON ri.NAME = mo.NAME JOIN CustomerToRegionalServerMap m ON m.REGIONALSERVERID = mo.MOID "
            + "JOIN CustomerInfo ci ON ci.CUSTOMERID = m.CUSTOMERID JOIN EEUpgradeDetails u ON u.PROBEID = mo.MOID "
            + "JOIN EEPIKDetails k ON k.REGIONID = mo.NAME WHERE mo.TYPE = 'Region'";
    private static int port;
    private static int httpsPort;

    @BeforeClass
    public static void setUp() throws Exception {
        // The HTTPS port is picked before the home is written, because the home's settings carry
        // it.
        httpsPort = ProbeJvm.freePort();
        TestHomes.centralHome("ProbeRegistrationTest", "HTTPS_PORT=" + httpsPort);
        // startCentral returns the HTTP port that the probes and post() use.
        port = TestHomes.startCentral();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestHomes.stopCentral();
    }

    @Test
    public void freshProbeRegistersAndComesBackWarmWithItsOwnKeyAlsoOverHttps() throws Exception {
        // Read before the probe registers, to show the probe ends up with a key other than the
        // installation key.
        String installationKey = ProbeAuthenticationHandler.getInstance().getInstallationKey();
        ProbeJvm probe = ProbeJvm.startProbe("PROBE1", port, "CENTRAL_HTTPS_PORT=" + httpsPort);
        try {
            probe.awaitRegistration(60000);
            // Waits because some of these rows are written by a thread of the registration.
            CentralProbesTest.waitFor(RECORDS);
            String key = ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion("PROBE1");
            assertNotEquals(installationKey, key);
            List<String> records = TestHomes.query(RECORDS);
            assertEquals(1, records.size());
            // Rows are pipe-separated in RECORDS column order: index 4 is AUTHKEY and index 2 is
            // CUSTOMERNAME.
            assertEquals(key, records.get(0).split("\\|")[4]);
            assertEquals("a customer of its own", "PROBE1", records.get(0).split("\\|")[2]);
            assertEquals("the probe recorded what Central did", records, probe.query(RECORDS));
            // Runs while PROBE1 is registered; the duplicate-name refusal needs it.
            refusedProbesEnd(records);

            // probe is reassigned so that the finally block closes the JVM that is running now.
            probe = probe.restart();
            probe.awaitRegistration(60000);
            assertEquals(key, probe.run(DistributedProbeUtil.class.getName() + "#getAuthKey", 10000));
            assertEquals(records, TestHomes.query(RECORDS));
            assertEquals(records, probe.query(RECORDS));
            // A warm start must not insert its rows a second time.
            assertFalse(probe.output(), probe.output().contains("duplicate key"));
            assertFalse(new String(Files.readAllBytes(new File(probe.home, "logs/DISTERR.txt").toPath())).contains("duplicate key"));

            // "{}" is an empty Properties: the HTTPS check reported no errors.
            assertEquals("{}", probe.run(ProbeRegistrationTest.class.getName() + "#switchToHttps", 30000));
            probe = probe.restart();
            probe.awaitRegistration(60000);
            // A single row "https|<port>" means the files and CentralDetails were both switched.
            assertEquals(Arrays.asList("https|" + httpsPort), probe.query("SELECT NOCSERVERPROTOCOL, NOCSERVERPORT FROM CentralDetails"));
            assertEquals(records, probe.query(RECORDS));
            probe.run(ProbeRegistrationTest.class.getName() + "#shutDownWithoutErrorFile", 10000);
            assertEquals("a failed check stops the probe also when its error file cannot be written", 10, probe.exitCode(30000));
        } finally {
            probe.close();
        }
    }

    /**
     * J03/J05 refusals: a new probe named like the registered PROBE1 (403) ends as an existing ID ends it; a new probe of a
     * newer build asks for its patch version first and PatchVersionResponseListener ends it. Central's rows stay.
     */
    private static void refusedProbesEnd(List<String> records) throws Exception {
        try (ProbeJvm dup = ProbeJvm.startProbe("DUPPROBE", port, "NOCServerDetails.DMSID=PROBE1");
             ProbeJvm newer = ProbeJvm.startProbe("NEWPROBE", port, "BUILD_NUMBER=130001")) {
            // The duplicate ends with exit code 0 and the newer build with 10; both are read
            // within 60 s.
            assertEquals(0, dup.exitCode(60000));
            assertTrue(read(new File(dup.home, "conf/EEError.properties")).contains("PROBE1\" already exists"));
            assertEquals(10, newer.exitCode(60000));
            assertTrue(read(new File(newer.home, "conf/EEBuildNumber.properties")).contains("130000"));
            assertFalse(new File(newer.home, "conf/EEError.properties").exists());
            assertEquals(records, TestHomes.query(RECORDS));
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** J04 at the servlet: a known probe with a wrong key 403; an unknown probe, a missing key, a GET 401. */
    @Test
    public void requestsWithoutTheRightKeyAreRefused() throws Exception {
        ProbeAuthenticationHandler.getInstance().generateProbeAuthKey("KNOWN", false);
        // Any key other than the one just generated for KNOWN.
        String wrong = "0123456789ABCDEF0123456789ABCDEF";
        // Order: KNOWN with a wrong key, UNKNOWN, KNOWN with no key, a plain GET.
        assertEquals(Arrays.asList(403, 401, 401, 401), Arrays.asList(post("KNOWN", wrong), post("UNKNOWN", wrong), post("KNOWN", null),
                status(open())));
    }

    /** J03 on an MSP Central: a probe's database check (isDBCheck) reads its Region MO and leaves it unlocked. */
    @Test
    public void databaseCheckLeavesTheProbeUnlocked() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        RegionalServerInfo mo = new RegionalServerInfo();
        mo.setName("MSPPROBE");
        mo.setManaged(false);
        topo.addObject(mo);
        Document doc = XmlParseUtil.createNewDocument();
        Element root = (Element) doc.appendChild(doc.createElement("Request"));
        root.setAttribute("regionID", "MSPPROBE");
        root.setAttribute("warmStart", "true");
        root.setAttribute("isDBCheck", "true");
        Element elem = (Element) root.appendChild(doc.createElement("Element"));
        elem.setAttribute("notificationType", "0");
        elem.setAttribute("build", NmsWrapperUtil.getBuildNumber());
        // A static flag, reset in finally so that later tests do not run as an MSP Central.
        NmsUtil.isMSPCentral = true;
        try {
            assertEquals("Build and DB check Pass", XmlParseUtil.getFirstChild(SPPNOCHandler.getInstance().processIdRequest(root)).getAttribute("message"));
        } finally {
            NmsUtil.isMSPCentral = false;
        }
        // get() waits on the other thread; if the lock call throws there, get() rethrows it
        // wrapped in ExecutionException.
        CompletableFuture.runAsync(() -> topo.lock(mo, 3, 100)).get(); // another thread locks it at once
    }

    /**
     * In the probe (ProbeJvm.run): the switch to Central's HTTPS port as the probe's settings would make it: the connectivity
     * check (it trusts Central's certificate), then the files and CentralDetails, then the running session. The check's errors.
     */
    public static Properties switchToHttps() throws Exception {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        String https = NmsUtil.getParameter("CENTRAL_HTTPS_PORT");
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("Root");
        doc.appendChild(root);
        Element check = doc.createElement("Element");
        check.setAttribute("notificationType", "357");
        root.appendChild(check);
        DataObject request = DataObjectUtil.getDataObject(root);
        // Set by hand because this request goes out on its own transport, not through the session.
        request.setNotificationType(357);
        request.setDataPriority(0);
        request.setRegionID(api.getRegionID());
        Properties errors = new SPPHttpsRequest(api.getNOCServerName(), Integer.parseInt(https)).checkWebServerConnection(request, "Primary");
        // Files and CentralDetails are updated even when the check returned errors; the caller
        // asserts the errors are empty.
        api.updateNOCServerFile(https, "https", api.getNOCServerName(), "0", "https", "");
        // Last, so the running session takes up the settings just written.
        api.updateSession();
        return errors;
    }

    /** In the probe: a startup check fails where the EE error properties file cannot be written. */
    public static String shutDownWithoutErrorFile() {
        // The directory "missing" does not exist, so the error file cannot be written.
        FileConstants.EE_ERROR_PROPERTIES = PureUtils.rootDir + "missing/EEError.properties";
        // The caller expects exit code 10 from this shutdown.
        NOCServerCommAPI.getInstance().shutDownRegion("NOCServerPort-0", 10, "EE_NOC_CONF_FAILURE");
        return "";
    }

    private static HttpURLConnection open() throws Exception {
        return (HttpURLConnection) new URL("http://localhost:" + port
                + "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener").openConnection();
    }

    private static int post(String regionID, String authKey) throws Exception {
        HttpURLConnection c = open();
        c.setRequestMethod("POST");
        c.setRequestProperty("regionID", regionID);
        c.setRequestProperty("method", "Post");
        // A null key leaves the header out entirely, which is the "missing key" case.
        if (authKey != null) {
            c.setRequestProperty("authKey", authKey);
        }
        return status(c);
    }

    private static int status(HttpURLConnection c) throws Exception {
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
