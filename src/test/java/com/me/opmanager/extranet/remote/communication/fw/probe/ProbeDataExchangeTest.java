/*
 * Runs Central in this JVM with its servlets over HTTP, and one probe, PROBE1, in a second JVM,
 * then checks traffic both ways. Each test has the probe run a ProbeDataSteps method and compares
 * the string it returns, or waits on Central's database, its listeners or the session queue. The
 * listener set up once records each delivery of type ProbeDataSteps.DATA as "p<priority> <value>",
 * so order can be checked per priority. All tests share the probe, and one of them restarts it,
 * which replaces the static field.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.me.opmanager.server.api.MSPRequestDispatcher;
import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.ProbeJvm;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * J06-J09 and J11 between Central (this JVM, the real servlets over HTTP) and a probe started by the host launcher in a
 * second JVM: what the probe's modules send (ProbeDataSteps, run inside the probe) and what comes back.
 */
public class ProbeDataExchangeTest {

    /**
     * Written into Central's conf after registration. The download, patch-version and
     * licence-check steps expect this exact text back.
     */
    private static final String LICENCE = "<License edition=\"Standard\"/>";
    /**
     * Vector is synchronized, because the listener may add items while a test is reading the list.
     */
    private static final List<String> received = new Vector<String>();
    private static int port;
    private static ProbeJvm probe;

    @BeforeClass
    public static void setUp() throws Exception {
        TestHomes.centralHome("ProbeDataExchangeTest");
        port = TestHomes.startCentral();
        // Records the priority and then either the object payload, when there is no element, or
        // the value attribute of the element's first child. A priority-2 element with value m1
        // becomes "p2 m1".
        SPPNOCHandler.getInstance().registerForNotification(ProbeDataSteps.DATA, new Listener() {
            public void setRequest(DataObject d) {
                Element e = d.getElementData();
                received.add("p" + d.getDataPriority() + " " + (e == null ? d.getObjectData() : XmlParseUtil.getFirstChild(e).getAttribute("value")));
            }
        });
        probe = ProbeJvm.startProbe("PROBE1", port);
        probe.awaitRegistration(60000);
        // only now: a licence present at the registration would be queued for the probe before its listeners exist
        Files.writeString(new File(FileConstants.CONF_DIR, "AdventNetLicense.xml").toPath(), LICENCE);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestHomes.stopCentral(probe);
    }

    /**
     * J06: each queue in order to the listener of the type, priority 0 at once; a listener with a timeout gets the error; a
     * batch written again with a data ID Central has is dropped.
     */
    @Test
    public void priorities1To3ArriveInOrderAndATimedOutListenerGetsTheError() throws Exception {
        final List<String> errors = new Vector<String>();
        // Type 9502 is registered with an extra argument of 1. The test then expects exactly one
        // error reaching this listener, carrying Central's no-response text.
        SPPNOCHandler.getInstance().registerForNotification(9502, new Listener() {
            public void setRequest(DataObject d) {
                errors.add(d.getElementData().getAttribute("Error"));
            }
        }, 1);
        assertEquals("true", probe.run(step("sendPriorities"), 30000));
        // Seven items in all: p0 now, two p1 items and four p2/p3 items, plus the single error.
        TestHomes.await("7 data and 1 error received", true, () -> received.size() == 7 && errors.size() == 1);
        assertTrue(received.contains("p0 now"));
        assertEquals(Arrays.asList("p1 h1", "p1 h2"), only(received, "p1"));
        // Priorities 2 and 3 are filtered together, because the expected interleaving m1, l1, m2,
        // l2 is one order across both.
        assertEquals("priority 2 and 3 share a queue", Arrays.asList("p2 m1", "p3 l1", "p2 m2", "p3 l2"), only(received, "p2", "p3"));
        assertEquals(Collections.singletonList("No response from the DMS. The DMS may be down"), errors);

        assertEquals("true", probe.run(step("repeatHighBatch"), 30000));
        // The p1 list must grow to exactly h1, h2, h3, with no second h1 or h2 from the repeated
        // batch.
        TestHomes.await("a repeated data ID dropped", Arrays.asList("p1 h1", "p1 h2", "p1 h3"), () -> only(received, "p1"));
    }

    /** J07: Central's data for a probe that is down stays queued and reaches the probe's listener (450) when it is back. */
    @Test
    public void dataQueuedWhileTheProbeIsDownArrivesWhenItIsBack() throws Exception {
        probe.stop();
        Properties details = new Properties();
        details.setProperty("name", "PROBE1");
        details.setProperty("displayName", "Probe One");
        // With the probe stopped, this change for PROBE1 can only wait in the session's buffer.
        RegionalServerHandler.getInstance().doAndNotifyMOChange(details);
        Buffer queue = SPPNOCHandler.getInstance().getSession("PROBE1").getBuffer();
        // The one-second pause gives any delivery time to happen before the buffer is checked.
        Thread.sleep(1000);
        assertFalse("kept while nobody polls", queue.isEmpty());

        // restart returns a new ProbeJvm, so the shared field is replaced for the tests that
        // follow, and registration is awaited again.
        probe = probe.restart();
        probe.awaitRegistration(60000);
        String sql = "SELECT DISPLAYNAME FROM ManagedObject WHERE NAME = 'PROBE1'";
        // The display name arriving in the probe's ManagedObject table shows the queued change was
        // delivered; after that the buffer must drain to empty.
        TestHomes.await(sql, Collections.singletonList("Probe One"), () -> probe.query(sql));
        TestHomes.await("queue emptied", true, queue::isEmpty);
    }

    /** J07: what Central queues for the probe reaches the probe's listener once each, in queue order. */
    @Test
    public void queuedItemsReachTheProbeOnceInOrder() throws Exception {
        // An empty string means the probe has received no items yet.
        assertEquals("", probe.run(step("items"), 30000));
        List<String> sent = new Vector<String>();
        // Sends i1 to i300 as elements of type ITEMS. The wait ends only when the probe returns
        // exactly i1,i2,...,i300, so any loss, repeat or reordering keeps it waiting until the
        // wait gives up.
        for (int i = 1; i <= 300; i++) {
            Properties item = new Properties();
            item.setProperty("value", "i" + i);
            SPPNOCHandler.getInstance().sendDataToPeer("PROBE1", DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(
                    XmlParseUtil.createNodeFromProperties(item, "Element"))), ProbeDataSteps.ITEMS);
            sent.add("i" + i);
        }
        TestHomes.await("each once, in order", String.join(",", sent), () -> probe.run(step("items"), 30000));
    }

    /** J08: archives land in the probe's folder and are imported; a bad key, a path and a wrong content type are refused. */
    @Test
    public void archivesAreImportedAndBadUploadsRefused() throws Exception {
        assertEquals("true []", probe.run(step("sendArchives"), 60000));
        // Eight rows for POLLIDs 901 to 907 in time order; 901 has two rows, one with a null
        // value.
        String rows = "901|1100|10;901|1200|null;902|2100|20;903|3100|30;904|4100|40;905|5100|50;906|6100|60;907|7100|70";
        TestHomes.await("archives imported", rows,
                () -> String.join(";", TestHomes.query("SELECT * FROM StatsData WHERE POLLID > 900 ORDER BY TTIME")));

        String key = ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion("PROBE1");
        // Each upload has one fault: a made-up key gives 401, a file name with ../ gives 403, and
        // a text/plain content type gives 415.
        assertEquals(Arrays.asList(401, 403, 415), Arrays.asList(upload("0123456789ABCDEF0123456789ABCDEF", "application/zip", "a.zip"),
                upload(key, "application/zip", "../b.zip"), upload(key, "text/plain", "c.zip")));
        assertEquals("an upload cut off is an error", Arrays.asList("500", "500"), Arrays.asList(cutOff("FileCollector", key), cutOff("RegionalListener", key)));
        File folder = new File(FileHandler.getFilePath("archivedata/zip/PROBE1"));
        // No upload may leave a file: not a.zip, c.zip or d.zip in the region's folder, nor b.zip
        // one level up, where the ../ name points.
        for (File f : new File[] {new File(folder, "a.zip"), new File(folder.getParentFile(), "b.zip"), new File(folder, "c.zip"), new File(folder, "d.zip")}) {
            assertFalse(f.getPath(), f.exists());
        }
    }

    /** J09: the on-demand downloads answered in the reply, the licence after a patch-version exchange, MSP 1001-1004. */
    @Test
    public void downloadsAreAnsweredAndMSPRequestsPassed() throws Exception {
        // This single row is what appears as AuthUserRole=1 in the expected reply below.
        TestHomes.sql("INSERT INTO AuthUserRole VALUES ('admin', 'Administrators')");
        // The step's results come joined by " | ": the licence file with its text, the
        // SystemSettings and AuthUserRole row counts, a StatsData column count, and a standby
        // message.
        assertEquals("13 p0 AdventNetLicense.xml " + LICENCE + " | 18 p0 SystemSettings=1 | 9501 p0 AuthUserRole=1"
                + " | {tableName=StatsData} 3 columns | {} Standby:webclient.settings.probe.unreachable",
                probe.run(step("downloads"), 60000));

        // Marks the licence file as due for PROBE1 again, so the patch-version exchange returns it
        // with the same text.
        LicenseQueryUtil.getInstance().updateLicenseToBeSendToProbe("PROBE1", "AdventNetLicense.xml"); // as a fresh probe's ID request
        assertEquals("13 p0 AdventNetLicense.xml " + LICENCE, probe.run(step("patchVersion"), 60000));

        // addRequest returns an ID for the queued request. The probe's msp step echoes the request
        // URI it got, and its answer is then read back under that ID with a wait limit of 10000.
        String id = MSPRequestDispatcher.getInstance().addRequest("PROBE1", Collections.singletonMap("requestURI", "/api/json/device/listDevices"));
        assertEquals("/api/json/device/listDevices", probe.run(step("msp"), 30000));
        assertEquals("{\"devices\":[]}", MSPRequestDispatcher.getInstance().getResponse(id, 10000));
        // Ordered by DETAILTYPE, so the DEVICE row comes before the PROBE row.
        assertEquals(Arrays.asList("DEVICE|router1|deviceCount|3", "PROBE|PROBE1|webSocket|connected"),
                TestHomes.query("SELECT * FROM MSPDetails WHERE PROPNAME IN ('deviceCount', 'webSocket') ORDER BY DETAILTYPE"));
    }

    /** J11: polled data, probe status, shutdown notice, licence check and OpUtils data from the probe do what they are for. */
    @Test
    public void centralListenersHandleWhatTheProbeSends() throws Exception {
        DistributedNocUtil status = DistributedNocUtil.getInstance();
        // Order matters here: polled data alone must leave the probe not up, then statusUp marks
        // it up and shutdownNotice marks it down again.
        assertEquals("true", probe.run(step("pollAndStatus"), 30000));
        TestHomes.await("polls stored, probe not up", true, () -> TestHomes.query("SELECT 1 FROM PolledData WHERE NAME IN ('CPUUtilization',"
                + " 'MemoryUtilization') AND AGENT = '10.1.1.7'").size() == 2 && !status.isProbeUp("PROBE1"));
        assertEquals("true", probe.run(step("statusUp"), 30000));
        TestHomes.await("probe up", true, () -> status.isProbeUp("PROBE1"));
        assertEquals("true", probe.run(step("shutdownNotice"), 30000));
        TestHomes.await("probe down", true, () -> !status.isProbeUp("PROBE1"));

        assertEquals("13 p0 AdventNetLicense.xml " + LICENCE, probe.run(step("licenceCheck"), 60000));
        assertEquals("true", probe.run(step("opUtils"), 30000));
        // The OpUtils rows are ordered by OBJKEY, so IPAM comes before SPM.
        TestHomes.await("OpUtils rows", Arrays.asList("IPAM|10.1.1.0/24", "SPM|switch-3 port 12"),
                () -> TestHomes.query("SELECT OBJKEY, OBJVALUE FROM UserStorage WHERE TABLENAME = 'OpUtils' ORDER BY OBJKEY"));
    }

    /**
     * Builds the class#method spec the probe runs: ProbeDataSteps' full class name, then # and the
     * method name.
     */
    private static String step(String method) {
        return ProbeDataSteps.class.getName() + "#" + method;
    }

    /**
     * Keeps the items that start with any given prefix followed by a space, in their original
     * order. "p1" matches "p1 h1" but would not match "p10 x".
     */
    private static List<String> only(List<String> items, String... prefixes) {
        List<String> l = new Vector<String>();
        for (String s : items) {
            for (String p : prefixes) {
                if (s.startsWith(p + " ")) {
                    l.add(s);
                }
            }
        }
        return l;
    }

    /** Posts a body to FileCollector as the probe does; the status code. */
    private static int upload(String key, String contentType, String fileName) throws Exception {
        // The body is only the two bytes P and K, and the headers carry the region, key, file name
        // and content type. getResponseCode returns error statuses as numbers, so 401 to 415 come
        // back without an exception.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port
                + "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("regionID", "PROBE1");
        c.setRequestProperty("authKey", key);
        c.setRequestProperty("FILENAME", fileName);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new byte[] {'P', 'K'});
        }
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** Posts 2 of the 100 bytes announced to the servlet and stops, as a probe whose connection drops; the status code. */
    private static String cutOff(String servlet, String key) throws Exception {
        // Written by hand over a socket because the headers announce 100 bytes but only PK is
        // sent. shutdownOutput ends the stream so the servlet sees end of input instead of waiting
        // for the rest.
        try (Socket s = new Socket("localhost", port)) {
            s.getOutputStream().write(("POST /servlet/com.me.opmanager.extranet.remote.communication.fw.fe." + servlet + " HTTP/1.1\r\nHost: localhost\r\n"
                    + "regionID: PROBE1\r\nauthKey: " + key + "\r\nmethod: Post\r\nFILENAME: d.zip\r\nContent-Type: application/zip\r\n"
                    + "Content-Length: 100\r\n\r\nPK").getBytes("UTF-8"));
            s.shutdownOutput();
            // The status code is the second word of the status line, so "HTTP/1.1 500 ..." gives
            // 500.
            return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine().split(" ")[1];
        }
    }

    /**
     * Base class for the test's listeners: only setRequest is used, so module ID 0 and an empty
     * shutDown fill in the rest of ModuleListener.
     */
    private abstract static class Listener implements ModuleListener {
        public int getModuleID() {
            return 0;
        }

        public void shutDown() {
        }
    }
}
