/*
 * Builds request maps for the NCM module and sends them through the NOCServerCommAPI singleton, on
 * message type 2600 for devices and 2603 for templates. device() and template() give each message
 * its OperationType plus a payload key, and row() and dobj() build the persistence Rows and
 * WritableDataObjects those payloads carry. send() converts a map with DataObjectUtil and throws
 * when sendData reports false, so a caller stops at the first message that fails to go out. j17
 * registers its reply listener before sending anything, and j18 drops a table before it restarts
 * the startup download listener.
 */
package com.me.opmanager.itomee.ncm;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.itomee.ncm.noc.NCMEEStartupDownloadListener;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * What the NCM module of a running probe sends when a user works with devices (2600) and device templates (2603), run in
 * the probe by ProbeJvm.run (NCMEEProbeCentralTest).
 */
public class NCMProbeActions {

    /**
     * Devices 101 (sysOID 1.3.6.1.4.1.9.1.1), 102 and 103 added; EOL status objects of 101 (EOL update) and 102 (not-EOL
     * delete), each applied by Central with DataAccess.update; compliance of 101 set twice, of 102
     * set and removed; a configuration version of 101; 103 deleted; sync 77 (101's credentials valid). Central's
     * acknowledgement is printed as "ACK &lt;sync id&gt;".
     */
    public static String j17() throws Exception {
        // Registered before the first send, so a reply to the sync message sent last already has a
        // listener; the reply's object data is cast to Map, and a reply without SYNC_ID prints
        // "ACK null".
        NOCServerCommAPI.getInstance().registerForNotification(2600, new ModuleListener() {
            public void setRequest(DataObject d) {
                System.out.println("ACK " + ((Map) d.getObjectData()).get("SYNC_ID"));
            }

            public int getModuleID() {
                return 2600;
            }

            // Nothing is held by the listener, so there is nothing to release.
            public void shutDown() {
            }
        });
        // Only device 101 gets a second row, with FILE_ID 1010 and MAX_VERSION_ID 1, and a sysOID
        // as additional parameter; 102 and 103 pass null, so device() leaves AdditionalParameters
        // out of their maps.
        device(1, dobj(row("NCMResource", "RESOURCEID", 101L), row("NCMConfigFileMaxVersion", "FILE_ID", 1010L, "MAX_VERSION_ID", 1L)), "1.3.6.1.4.1.9.1.1");
        device(1, dobj(row("NCMResource", "RESOURCEID", 102L)), null);
        device(1, dobj(row("NCMResource", "RESOURCEID", 103L)), null);
        // Operation 6 uses a plain HashMap as resource, each key holding a one-row DataObject.
        HashMap<String, Object> eol = new HashMap<String, Object>();
        eol.put("EOL_UPDATE_OBJECT", dobj(row("NCMDeviceEOL", "RESOURCEID", 101L, "SYSOID", "1.3.6.1.4.1.9.1.1", "EOL_DATE", "2025-12-31")));
        eol.put("NOT_EOL_DELETE_OBJECT", dobj(row("NCMDeviceNotEOL", "RESOURCEID", 102L, "SYSOID", "1.3.6.1.4.1.9.1.2")));
        device(6, eol, null);
        // Operation 7 goes twice for 101, so Compliant arrives after NonCompliant; operation 8
        // then sends a row with only RESOURCEID 102.
        device(7, row("NCMResourceCompStatus", "RESOURCEID", 101L, "STATUS", "NonCompliant"), null);
        device(7, row("NCMResourceCompStatus", "RESOURCEID", 101L, "STATUS", "Compliant"), null);
        device(7, row("NCMResourceCompStatus", "RESOURCEID", 102L, "STATUS", "NonCompliant"), null);
        device(8, row("NCMResourceCompStatus", "RESOURCEID", 102L), null);
        // FILE_ID 1010 matches 101's max-version row and MAX_VERSION_ID rises from 1 to 2; the
        // content goes as UTF-8 bytes beside an NCMVersion row with no columns set.
        HashMap<String, Object> version = new HashMap<String, Object>();
        version.put("FILE_CONTENT", "hostname r101".getBytes("UTF-8"));
        version.put("FILE_ID", 1010L);
        version.put("MAX_VERSION_ID", 2L);
        device(13, dobj(row("NCMVersion")), version);
        // The ids to delete travel as a Long array, with a StringBuilder holding the same id as
        // text.
        HashMap<String, Object> ids = new HashMap<String, Object>();
        ids.put("DEVICE_IDS", new Long[] {103L});
        HashMap<String, Object> builder = new HashMap<String, Object>();
        builder.put("BUILDER", new StringBuilder("103"));
        device(2, ids, builder);
        // The sync goes last; its SYNC_ID 77 is the value the listener prints.
        HashMap<String, Object> sync = new HashMap<String, Object>();
        sync.put("IS_ADD", Boolean.FALSE);
        sync.put("SYNC_ID", 77L);
        device(14, dobj(row("NCMResource", "RESOURCEID", 101L, "CREDENTIAL_VALID", Boolean.TRUE)), sync);
        // The marker is reached only if every sendData returned true, since send throws otherwise.
        return "sent";
    }

    /** Template 5 (personality FortiOS, its dynamic table and message parser) added, protocol 1 added to it. */
    public static String j19() throws Exception {
        // The template message starts from template(), and more keys are added to that map before
        // it is sent.
        HashMap<String, Object> m = template(1, dobj(row("NCMDeviceTemplate", "DEVICETEMPLATEID", 5L, "TEMPLATENAME", "FortiOS"),
                row("NCMPersonality", "PERSONALITYNAME", "FortiOS")));
        // Both XML entries are sent as parsed DOM Documents, not as strings.
        m.put("dynamicDTFile", xml("<DTSchema><DTTable name=\"FortiOSTable\"/></DTSchema>"));
        m.put("MessageParser", xml("<MessageParser template=\"FortiOS\"/>"));
        m.put("MessageParserFileName", "FortiOS.xml");
        HashMap<String, Object> personality = new HashMap<String, Object>();
        personality.put("tableName", "FortiOSTable");
        personality.put("personalityName", "FortiOS");
        // The names repeat the DTTable name and the personality name used above.
        m.put("personalityConfiguration", personality);
        send(m, 2603);
        // m is replaced for operation 4, whose extra parameter is just Boolean.TRUE.
        m = template(4, dobj(row("NCMDTProtocol", "DEVICETEMPLATEID", 5L, "PROTOCOLID", 1L)));
        m.put("AdditionalParameters", Boolean.TRUE);
        send(m, 2603);
        return "sent";
    }

    /** J18 again on a probe whose database lacks a table of Central's download: returns once applying it failed. */
    public static String j18() throws Exception {
        // The drop comes before the listener restarts, so the download fetched next has no table
        // for those rows.
        TestHomes.sql("DROP TABLE NCMPromotedConfiglet");
        NCMEEStartupDownloadListener.getInstance().shutDown(); // as at a stop; the next instance registers for 2601 again
        // The call runs synchronously; any exception it throws propagates out of j18, so
        // "returned" means it came back normally.
        NCMEEStartupDownloadListener.getInstance().populateDOFromCS();
        return "returned";
    }

    /**
     * OperationType is autoboxed to Integer; a null additional omits the key instead of mapping it
     * to null.
     */
    private static void device(int operation, Object resource, Object additional) throws Exception {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("OperationType", operation);
        m.put("ResourceObject", resource);
        if (additional != null) {
            m.put("AdditionalParameters", additional);
        }
        send(m, 2600);
    }

    /**
     * Builds the 2603 map without sending it, so callers can add keys first.
     */
    static HashMap<String, Object> template(int operation, Object data) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("OperationType", operation);
        m.put("DataObject", data);
        return m;
    }

    /**
     * The third sendData argument is always 1 here; a false result becomes an
     * IllegalStateException naming the map.
     */
    private static void send(HashMap<String, Object> m, int type) throws Exception {
        if (!NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject((Object) m), type, 1)) {
            throw new IllegalStateException("not sent: " + m);
        }
    }

    /**
     * Arguments alternate column name and value, e.g. "RESOURCEID", 101L sets RESOURCEID to 101;
     * an odd count throws ArrayIndexOutOfBoundsException, a non-String name ClassCastException,
     * and no pairs leaves a row with only its table.
     */
    static Row row(String table, Object... columnsAndValues) {
        Row r = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            r.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return r;
    }

    /**
     * Rows are added in argument order; with none the object is empty.
     */
    static WritableDataObject dobj(Row... rows) {
        WritableDataObject d = new WritableDataObject();
        for (Row r : rows) {
            d.addRow(r);
        }
        return d;
    }

    /**
     * Parses the text from a StringReader, so no file is read; malformed XML throws.
     */
    private static Document xml(String text) throws Exception {
        return XmlUtil.getSafeDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }
}
