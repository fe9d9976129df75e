package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The probe half of ProbeDataExchangeTest: what the probe's modules do through NOCServerCommAPI, run inside a probe
 * started by the host launcher (ProbeJvm.run "ProbeDataSteps#method"). Each returns what the probe sent or got back.
 */
public final class ProbeDataSteps {

    /**
     * Notification types this class sends and listens on; every sendData, ask and listen below is
     * keyed by one of them.
     */
    static final int DATA = 9500;
    static final int USER_DATA = 9501;
    static final int ITEMS = 9503;
    /**
     * Filled by the ITEMS listener and read by items(). It is static, so values gathered by one
     * call are still there at the next call in the same probe JVM.
     */
    private static final List<String> items = new Vector<String>();
    /**
     * Set before the listener is registered, so later calls to items() only read and never
     * register a second listener.
     */
    private static boolean listening = false;
    /**
     * One queue per notification type. A type's listener is registered once, and later asks reuse
     * its queue.
     */
    private static final Map<Integer, BlockingQueue<DataObject>> replies = new HashMap<Integer, BlockingQueue<DataObject>>();
    /**
     * Counter for source(), so each call names a new file: hp1.txt, hp2.txt and so on.
     */
    private static int sources = 0;

    private ProbeDataSteps() {
    }

    /** J06: h1 m1 l1 h2 m2 l2 at priorities 1, 2 and 3 (sendData's default), then "now" at priority 0. */
    public static boolean sendPriorities() {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        // Sent interleaved (h1 m1 l1 h2 m2 l2), so if Central's receiving order differs from this
        // sending order, priority did the reordering.
        for (int i = 1; i <= 2; i++) {
            api.sendData(request("value", "h" + i), DATA, 1);
            api.sendData(request("value", "m" + i), DATA, 2);
            api.sendData(request("value", "l" + i), DATA);
        }
        // The priority-0 send goes last, and only its result is returned.
        return api.sendData(object("now"), DATA, 0);
    }

    /**
     * J07: the values of Central's items (ITEMS) handled so far, in the order handled; the first call registers the listener,
     * which takes 20 ms for an odd item and none for an even one, as real work takes its time.
     */
    public static String items() throws Exception {
        if (!listening) {
            listening = true;
            NOCServerCommAPI.getInstance().registerForNotification(ITEMS, new ModuleListener() {
                public void setRequest(DataObject d) {
                    String value = d.getElementData().getAttribute("value");
                    try {
                        // The first character is dropped and the rest parsed. "x7" gives 7 % 2 *
                        // 20 = 20 ms and "x8" gives 0 ms. A non-numeric tail throws
                        // NumberFormatException.
                        Thread.sleep(Integer.parseInt(value.substring(1)) % 2 * 20L);
                    } catch (InterruptedException e) {
                    }
                    // An interrupted sleep is swallowed, and the value is still recorded.
                    items.add(value);
                }

                public int getModuleID() {
                    return ITEMS;
                }

                public void shutDown() {
                }
            });
        }
        // Returns an empty string until the first item has been handled.
        return String.join(",", items);
    }

    /**
     * J06: a batch holding "again" with the data ID of the last high-priority batch, as the session writes a batch again
     * when Central's ACK does not come; then h3 as usual.
     */
    public static boolean repeatHighBatch() throws Exception {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        Properties ids = new Properties();
        // The session's stored data IDs; the H entry is read as the last high-priority batch's ID.
        try (InputStream in = new FileInputStream(FileHandler.getFilePath("communication/ProbeDataID.properties"))) {
            ids.load(in);
        }
        DataObject again = request("value", "again");
        again.setNotificationType(DATA);
        again.setDataPriority(1);
        again.setRegionID(api.getRegionID());
        DataObject batch = object(new Vector<DataObject>(Collections.singletonList(again)));
        batch.setRegionID(api.getRegionID());
        batch.setDataPriority(1);
        // The "H", tab, ID form. If the file has no H entry, getProperty gives null and the ID
        // becomes "H\tnull".
        batch.setDataID("H\t" + ids.getProperty("H"));
        // This transport of its own writes the batch straight to Central, outside the session's
        // queue, so the repeated ID reaches Central the way a resent batch would.
        SPPHttpRequest transport = new SPPHttpRequest(api.getNOCServerName(), api.getNOCServerPort());
        transport.initialize(null);
        transport.write(batch);
        // h3 goes through the session, after the repeated batch.
        return api.sendData(request("value", "h3"), DATA, 1);
    }

    /** J08: two data files in one upload, one HP copy and four HP copies of one table; what the data directory keeps. */
    public static String sendArchives() throws Exception {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        File dir = new File(api.getArchiveDataDir());
        // Creates the archive directory so the writes below work on a fresh probe home.
        dir.mkdirs();
        // Each file name is the table name followed by two comma-separated numbers. Rows are
        // tab-separated, and the second row here has a null value.
        Files.writeString(new File(dir, "StatsData,1000,2000").toPath(), "901\t1100\t10\n901\t1200\tnull\n");
        Files.writeString(new File(dir, "StatsData,2000,3000").toPath(), "902\t2100\t20\n");
        boolean sent = api.sendFiles(new Vector<String>(Arrays.asList("StatsData,1000,2000", "StatsData,2000,3000")),
                DataTransferID.DATA_ARCHIVES, 1);
        // The source file (hp1.txt) lies outside the archive directory, so whatever appears there
        // afterwards was copied in by the API.
        api.copyAndSendHPFile(source("903\t3100\t30\n"), "StatsData", DataTransferID.DATA_ARCHIVES, 1);
        List<String> copies = new ArrayList<String>();
        for (int i = 4; i <= 7; i++) {
            // For i = 4 this gives the row "904\t4100\t40" in the file hp2.txt. The loop makes hp2
            // to hp5 for one table.
            copies.add(source("90" + i + "\t" + i + "100\t" + i + "0\n"));
        }
        api.copyAndSendHPFiles(Collections.singletonMap("StatsData", copies), DataTransferID.DATA_ARCHIVES, 1);
        // File.list gives names in no fixed order, so callers should not rely on the order of the
        // listing.
        return sent + " " + Arrays.toString(dir.list());
    }

    /**
     * J09: licence (13), startup (18), user-management and table-definition (19) downloads, then the connectivity check
     * (357) with Central and with a port nobody serves.
     */
    public static String downloads() throws Exception {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        String licence = summary(ask(request("notificationType", "13"), DataTransferID.DOWNLOAD_REQUEST));
        String startup = summary(ask(request("startupDownloadRequest", "true"), DataTransferID.DOWNLOAD_AT_STARTUP));
        String users = summary(ask(request("UserDODownloadRequest", "true"), USER_DATA));
        DataObject table = ask(request("TableName", "StatsData"), DataTransferID.DATADICTIONARY);
        Properties check = new SPPHttpRequest(api.getNOCServerName(), api.getNOCServerPort())
                .checkWebServerConnection(request("notificationType", "357"), "Primary");
        // Port 1 has no server behind it, so the check fails and only its errMsg is reported.
        Properties nobody = new SPPHttpRequest(api.getNOCServerName(), 1).checkWebServerConnection(request("notificationType", "357"), "Standby");
        return licence + " | " + startup + " | " + users + " | " + table.getUserProperties() + " "
                + ((TableDefinition) table.getObjectData()).getColumnList().size() + " columns | " + check
                + " " + nobody.getProperty("errMsg");
    }

    /** J09: the patch-version exchange; the licence Central marked for this probe then comes by the poll. */
    public static String patchVersion() throws Exception {
        // The listener is registered and its queue emptied before the exchange, so a licence left
        // from an earlier step is not taken for this one.
        BlockingQueue<DataObject> licences = listen(DataTransferID.DOWNLOAD_REQUEST);
        licences.clear();
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        SPPRegionalHandler.getInstance().getSession(api.getNOCServerName(), api.getNOCServerPort()).validatePatchVersion();
        // After 30 s with nothing, poll gives null and summary reports "none".
        return summary(licences.poll(30, TimeUnit.SECONDS));
    }

    /** J09 MSP: takes Central's pending request (1001), answers it (1002), sends device (1003) and probe (1004) details. */
    public static String msp() throws Exception {
        // Central's pending request arrives as a Map carrying regReqID and requestURI.
        Map request = (Map) ask(object(""), DataTransferID.MSP_REQUEST).getObjectData();
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        // The answer carries Central's regReqID back in its user properties.
        api.sendData(object("{\"devices\":[]}", "regReqID", (String) request.get("regReqID")), DataTransferID.MSP_RESPONSE, 0);
        api.sendData(object("", "deviceName", "router1", "deviceCount", "3"), DataTransferID.MSP_DEVICE_SCHEDULER, 0);
        api.sendData(object("", "probeName", "PROBE1", "webSocket", "connected"), DataTransferID.WEB_SOCKET_CONNECTION, 0);
        return String.valueOf(request.get("requestURI"));
    }

    /** J11: two polls, as Properties and as the host's PolledData (11), and the probe's status 2 (16). */
    public static boolean pollAndStatus() {
        Properties poll = properties("name", "CPUUtilization", "agent", "10.1.1.7", "oid", ".1.3.6.1.4.1.9.2.1.56.0", "protocol", "SNMP");
        PolledData memory = new PolledData();
        memory.setName("MemoryUtilization");
        memory.setAgent("10.1.1.7");
        memory.setOid(".1.3.6.1.4.1.9.9.48.1.1.1.5");
        memory.setProtocol("SNMP");
        // && stops early: the status is not sent if the poll send returns false.
        return NOCServerCommAPI.getInstance().sendData(object(new Vector<Object>(Arrays.asList(poll, memory))), DataTransferID.POLLED_DATA)
                && NOCServerCommAPI.getInstance().sendData(object(properties("status", "2", "state", "ACTIVE")), DataTransferID.PROBE_STATUS);
    }

    /** J11: status 5 (up) (16). */
    public static boolean statusUp() {
        return NOCServerCommAPI.getInstance().sendData(object(properties("status", "5", "state", "ACTIVE")), DataTransferID.PROBE_STATUS);
    }

    /** J11: the shutdown notice (9). */
    public static boolean shutdownNotice() {
        return NOCServerCommAPI.getInstance().sendData(object(new Properties()), DataTransferID.REGIONAL_SHUTDOWN);
    }

    /** J11: a licence check (201); Central's licence comes back by the poll. */
    public static String licenceCheck() throws Exception {
        BlockingQueue<DataObject> licences = listen(DataTransferID.DOWNLOAD_REQUEST);
        licences.clear();
        NOCServerCommAPI.getInstance().sendData(request("check", "licence"), DataTransferID.LICENSE_CHECK);
        return summary(licences.poll(30, TimeUnit.SECONDS));
    }

    /** J11: OpUtils switch port mapper (700, a persistence DataObject) and IPAM (701, in a Map) rows. */
    public static boolean opUtils() {
        HashMap<String, Object> ipam = new HashMap<String, Object>();
        ipam.put("DataObject", rows("IPAM", "10.1.1.0/24"));
        // The IPAM rows are sent only if the SPM send returned true.
        return NOCServerCommAPI.getInstance().sendData(object(rows("SPM", "switch-3 port 12")), 700)
                && NOCServerCommAPI.getInstance().sendData(object(ipam), 701);
    }

    /** Sends the request at priority 0 and returns Central's reply, which the session hands to the listener of its type. */
    private static DataObject ask(DataObject request, int type) throws Exception {
        // Listening starts before the send, so a quick reply is not lost. Clearing drops replies
        // left from earlier asks.
        BlockingQueue<DataObject> q = listen(type);
        q.clear();
        if (!NOCServerCommAPI.getInstance().sendData(request, type, 0)) {
            throw new IllegalStateException("request " + type + " not sent");
        }
        DataObject reply = q.poll(30, TimeUnit.SECONDS);
        if (reply == null) {
            throw new IllegalStateException("no reply to " + type);
        }
        return reply;
    }

    /**
     * Synchronized so that two first calls for one type cannot register two listeners with two
     * queues.
     */
    private static synchronized BlockingQueue<DataObject> listen(final int type) throws Exception {
        BlockingQueue<DataObject> q = replies.get(type);
        if (q == null) {
            final BlockingQueue<DataObject> queue = new LinkedBlockingQueue<DataObject>();
            NOCServerCommAPI.getInstance().registerForNotification(type, new ModuleListener() {
                public void setRequest(DataObject d) {
                    queue.add(d);
                }

                public int getModuleID() {
                    return type;
                }

                public void shutDown() {
                }
            });
            replies.put(type, queue);
            q = queue;
        }
        return q;
    }

    /** Type, priority and payload of a reply: a licence's file and content, a persistence DataObject's row counts. */
    private static String summary(DataObject d) {
        // Null comes from a poll that timed out.
        if (d == null) {
            return "none";
        }
        Object o = d.getObjectData();
        String s = String.valueOf(o);
        if (o instanceof Map) {
            Map m = (Map) o;
            // The bytes are decoded with the platform's default charset. With no fileContent, the
            // message is shown instead.
            s = m.get("fileName") + " " + (m.get("fileContent") == null ? m.get("message") : new String((byte[]) m.get("fileContent")));
        } else if (o instanceof com.adventnet.persistence.DataObject) {
            com.adventnet.persistence.DataObject rows = (com.adventnet.persistence.DataObject) o;
            s = "";
            for (String t : new String[] {"SystemSettings", "AuthUserRole"}) {
                // Only these two tables are counted; any other table in the DataObject is left
                // out.
                s += rows.containsTable(t) ? t + "=" + rows.size(t) + " " : "";
            }
        }
        // Format: "<type> p<priority> <payload>", with the payload trimmed.
        return d.getNotificationType() + " p" + d.getDataPriority() + " " + s.trim();
    }

    /** &lt;Root&gt;&lt;Element name="value" .../&gt;&lt;/Root&gt;: the shape of an on-demand request. */
    private static DataObject request(String... nameValues) {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("Root");
        doc.appendChild(root);
        Element e = doc.createElement("Element");
        // Arguments come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            e.setAttribute(nameValues[i], nameValues[i + 1]);
        }
        root.appendChild(e);
        return DataObjectUtil.getDataObject(root);
    }

    /** Object data, with the user properties given as name, value pairs. */
    private static DataObject object(Serializable o, String... userProperties) {
        try {
            DataObject d = DataObjectUtil.getDataObject((Object) o);
            // With no pairs given, the DataObject's user properties are left as getDataObject made
            // them.
            if (userProperties.length > 0) {
                d.setUserProperties(properties(userProperties));
            }
            return d;
        } catch (Exception e) {
            // Wrapped unchecked so that methods which declare no exceptions can call this.
            throw new IllegalStateException(e);
        }
    }

    private static Properties properties(String... nameValues) {
        Properties p = new Properties();
        for (int i = 0; i < nameValues.length; i += 2) {
            p.setProperty(nameValues[i], nameValues[i + 1]);
        }
        return p;
    }

    private static WritableDataObject rows(String key, String value) {
        WritableDataObject rows = new WritableDataObject();
        Row row = new Row("UserStorage");
        row.set("TABLENAME", "OpUtils");
        row.set("OBJKEY", key);
        row.set("OBJVALUE", value);
        rows.addRow(row);
        return rows;
    }

    /** A file of the given rows in the probe's home, outside the archive data directory. */
    private static String source(String rows) throws Exception {
        // The counter is pre-incremented, so the first file is hp1.txt, written into
        // PureUtils.rootDir.
        File f = new File(PureUtils.rootDir, "hp" + (++sources) + ".txt");
        Files.writeString(f.toPath(), rows);
        return f.getPath();
    }
}
