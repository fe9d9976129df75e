package com.me.opmanager.itomee.ncm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.opmanager.ProbeJvm;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.itomee.ncm.common.NCMEEDeviceTemplateListener;
import com.me.opmanager.itomee.ncm.common.NCMEESettingsListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J17-J19 between Central (this JVM, real servlets over HTTP) and two probes started by the host launcher in JVMs of their
 * own, NCM installed everywhere: the NCM startup download each probe makes at start, device details stored on Central with
 * the sync acknowledged, template changes applied on Central and passed on to the probes.
 */
public class NCMEEProbeCentralTest {

    private static File central;
    private static ProbeJvm probe1;
    private static ProbeJvm probe2;

    @BeforeClass
    public static void setUp() throws Exception {
        // NCM is installed on Central here and on both probes below.
        central = TestHomes.centralHome("NCMEEProbeCentralTest", "NCM_INSTALLED=true");
        // Central's NCM configuration: a template with a protocol, EOL facts, a flow configlet, a dynamic table, a message parser
        TestHomes.sql("INSERT INTO NCMPersonality VALUES ('Cisco IOS')", "INSERT INTO NCMDeviceTemplate VALUES (6, 'Cisco IOS')",
                "INSERT INTO NCMDTProtocol VALUES (6, 1)", "INSERT INTO NCMFlowConfiglet VALUES (9, 5)",
                "INSERT INTO NCMEOLInfo VALUES ('1.3.6.1.4.1.9.1.1', '2024-06-30'), ('1.3.6.1.4.1.9.1.9', '2019-01-01')");
        // Written before Central starts, so the startup download carries this schema and parser.
        Files.writeString(new File(central, "conf/ncm/NCMdynamicDTSchema.xml").toPath(), "<DTSchema><DTTable name=\"CiscoIOSTable\"/></DTSchema>");
        Files.writeString(new File(central, "conf/ncm/msgparser/CiscoIOS.xml").toPath(), "<MessageParser template=\"Cisco IOS\"/>");
        int port = TestHomes.startCentral();
        probe1 = ProbeJvm.startProbe("NCMPROBE1", port, "NCM_INSTALLED=true");
        probe2 = ProbeJvm.startProbe("NCMPROBE2", port, "NCM_INSTALLED=true");
        for (ProbeJvm p : new ProbeJvm[] {probe1, probe2}) {
            File log = new File(p.home, "logs/DISTOUT.txt");
            // Waits up to 900 × 100 ms = 90 s per probe without failing;
            // startupDownloadIsAppliedOnTheProbe asserts the log line.
            for (int i = 0; i < 900 && !(log.isFile() && Files.readString(log.toPath()).contains("NCM startup data from Central applied")); i++) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestHomes.stopCentral(probe1, probe2);
    }

    /** J18: populateDOFromCS returned on each probe (setUp) once Central's tables, dynamic template XML and parsers were applied. */
    @Test
    public void startupDownloadIsAppliedOnTheProbe() throws Exception {
        for (ProbeJvm p : new ProbeJvm[] {probe1, probe2}) {
            assertTrue(p.output(), Files.readString(new File(p.home, "logs/DISTOUT.txt").toPath()).contains("NCM startup data from Central applied"));
            // Only the first EOL sysOID is selected. 130000 is Central's base build recorded on
            // the probe.
            assertEquals(Collections.singletonList("Cisco IOS|2024-06-30|130000"), p.query("SELECT p.PERSONALITYNAME, e.EOL_DATE, s.PROPVAL "
                    + "FROM NCMPersonality p, NCMEOLInfo e, NCMSystemProperties s WHERE p.PERSONALITYNAME = 'Cisco IOS' "
                    + "AND e.SYSOID = '1.3.6.1.4.1.9.1.1' AND s.PROPNAME = 'CENTRAL_BASE_BUILD_NO'"));
            assertTrue(Files.readString(new File(p.home, "conf/ncm/NCMdynamicDTSchema.xml").toPath()).contains("CiscoIOSTable"));
            assertTrue(new File(p.home, "conf/ncm/msgparser/CiscoIOS.xml").isFile());
        }
    }

    /** J18: a download the probe cannot apply ends the wait of populateDOFromCS. */
    @Test
    public void startupDownloadThatFailsEnds() throws Exception {
        // j18 drops this table on probe 2, so applying a download holding this row fails there.
        TestHomes.sql("INSERT INTO NCMPromotedConfiglet VALUES (9, 6)");
        assertEquals("returned", probe2.run(NCMProbeActions.class.getName() + "#j18", 30000));
    }

    /** J17: NCMEEDeviceDetailsListener stores each operation in order; the sync comes back to the probe as ACK 77. */
    @Test
    public void deviceDetailsAreStoredOnCentralAndTheSyncIsAcknowledged() throws Exception {
        assertEquals("sent", probe1.run(NCMProbeActions.class.getName() + "#j17", 30000));
        // 77 is the SYNC_ID j17 sends last.
        probe1.await("ACK 77", 60000);
        // 101 keeps the last compliance it was given, and 102's compliance was removed. 103 was
        // deleted, so it is absent.
        assertEquals(Arrays.asList("101|t|NCMPROBE1|2025-12-31|Compliant", "102|f|NCMPROBE1|null|null"), TestHomes.query(
                "SELECT r.RESOURCEID, r.CREDENTIAL_VALID, m.PROBENAME, e.EOL_DATE, c.STATUS FROM NCMResource r LEFT JOIN NCMEEDeviceProbeMap m "
                + "USING (RESOURCEID) LEFT JOIN NCMDeviceEOL e USING (RESOURCEID) LEFT JOIN NCMResourceCompStatus c USING (RESOURCEID) ORDER BY 1"));
        // MAX_VERSION_ID 2 replaced the 1 sent with device 101.
        assertEquals(Collections.singletonList("102|1.3.6.1.4.1.9.1.2|hostname r101|2"), TestHomes.query("SELECT n.RESOURCEID, n.SYSOID, "
                + "convert_from(v.FILE_CONTENTS, 'UTF8'), x.MAX_VERSION_ID FROM NCMDeviceNotEOL n, NCMVersion v, NCMConfigFileMaxVersion x"));
    }

    /**
     * J19: a template added on probe 1 is applied on Central and passed on to probe 2 only; Central's own changes (edit, flow
     * configlet added and demoted, sysOID deleted, template deleted) are applied there and on both probes.
     */
    @Test
    public void templateChangesAreAppliedOnCentralAndPassedToTheProbes() throws Exception {
        assertEquals("sent", probe1.run(NCMProbeActions.class.getName() + "#j19", 30000));
        String added = "SELECT p.PERSONALITYNAME, t.TEMPLATENAME, d.PROTOCOLID FROM NCMPersonality p, NCMDeviceTemplate t, NCMDTProtocol d "
                + "WHERE p.PERSONALITYNAME = 'FortiOS' AND t.DEVICETEMPLATEID = 5 AND d.DEVICETEMPLATEID = 5";
        List<String> fortiOS = Collections.singletonList("FortiOS|FortiOS|1");
        // Central is checked after probe 2 has the template; probe 2 only gets it once Central has
        // applied it.
        TestHomes.await(added, fortiOS, () -> probe2.query(added));
        assertEquals(fortiOS, TestHomes.query(added));
        for (File home : new File[] {central, probe2.home}) { // the listener writes the parser file last, after the rows and the XML
            File parser = new File(home, "conf/ncm/msgparser/FortiOS.xml");
            // Waiting for the parser file, written last, means the XML checked next is already
            // written.
            TestHomes.await(parser.getPath(), true, parser::isFile);
            assertTrue(Files.readString(new File(home, "conf/ncm/NCMdynamicDTSchema.xml").toPath()).contains("FortiOSTable"));
        }

        // Operation 8 deletes protocol 1 of template 5, adds protocol 2 with a backup operation,
        // and renames the template.
        HashMap<String, Object> deleteProtocol = new HashMap<String, Object>();
        deleteProtocol.put("devProtocolId", new String[] {"1"});
        deleteProtocol.put("deviceTemplateID", 5L);
        HashMap<String, Object> edit = new HashMap<String, Object>();
        edit.put("Delete", list("deleteProtocol", deleteProtocol));
        edit.put("Add", list("add", NCMProbeActions.dobj(NCMProbeActions.row("NCMDTProtocol", "DEVICETEMPLATEID", 5L, "PROTOCOLID", 2L),
                NCMProbeActions.row("NCMDTOperation", "DEVICETEMPLATEID", 5L, "EXECUTIONGROUPID", "backup", "PROTOCOLID", 2L))));
        edit.put("Update", new ArrayList<Object>(Collections.singletonList(NCMProbeActions.dobj(
                NCMProbeActions.row("NCMDeviceTemplate", "DEVICETEMPLATEID", 5L, "TEMPLATENAME", "FortiOS 7")))));
        centralChange(NCMProbeActions.template(8, edit));
        // Adds flow configlet 10 to template 5.
        HashMap<String, Object> m = NCMProbeActions.template(3, null);
        m.put("MapObject", new HashMap<String, Object>(java.util.Map.of("CONFIGLETID", 10L, "TEMPLATEID", 5L)));
        centralChange(m);
        // Expected "10/5" shows setUp's configlet 9 gone after this change.
        m = NCMProbeActions.template(6, null);
        m.put("ConfigletId", 9L);
        m.put("TemplateId", 5L);
        m.put("AdditionalParameters", Boolean.TRUE);
        centralChange(m);
        m = NCMProbeActions.template(7, null);
        m.put("Criteria", new Criteria(new Column("NCMEOLInfo", "SYSOID"), "1.3.6.1.4.1.9.1.9", 0));
        centralChange(m);
        // Deletes template 6 from setUp, leaving template 5 as the only row of the state query.
        centralChange(NCMProbeActions.template(2, 6L));

        String state = "SELECT t.DEVICETEMPLATEID, t.TEMPLATENAME, p.PROTOCOLID, o.EXECUTIONGROUPID, (SELECT string_agg(CONFIGLETID || '/' "
                + "|| TEMPLATEID, ',') FROM NCMFlowConfiglet), (SELECT count(*) FROM NCMEOLInfo WHERE SYSOID = '1.3.6.1.4.1.9.1.9') "
                + "FROM NCMDeviceTemplate t LEFT JOIN NCMDTProtocol p USING (DEVICETEMPLATEID) LEFT JOIN NCMDTOperation o USING (DEVICETEMPLATEID)";
        // Template 5 renamed, protocol 2 with backup, flow configlet 10 on template 5, and none of
        // the deleted sysOID left.
        List<String> changed = Collections.singletonList("5|FortiOS 7|2|backup|10/5|0");
        assertEquals(changed, TestHomes.query(state));
        TestHomes.await(state, changed, () -> probe1.query(state));
        TestHomes.await(state, changed, () -> probe2.query(state));
        assertEquals("the sender gets no copy of its own change", Collections.emptyList(),
                probe1.query("SELECT 1 FROM NCMPersonality WHERE PERSONALITYNAME = 'FortiOS'"));
    }

    /** A change made on Central: applied by its listener as the NCM module does, and sent to every probe. */
    private static void centralChange(HashMap<String, Object> change) throws Exception {
        // The cast selects the Object overload of getDataObject.
        DataObject d = DataObjectUtil.getDataObject((Object) change);
        NCMEEDeviceTemplateListener.getInstance().setRequest(d);
        // 2603 is the device template module, as in NCMProbeActions.
        NCMEESettingsListener.distributeData(d, null, 2603);
    }

    /**
     * Mutable lists holding one single-key map, the shape edit's Delete and Add entries take.
     */
    private static ArrayList<Object> list(String key, Object value) {
        HashMap<String, Object> entry = new HashMap<String, Object>();
        entry.put(key, value);
        return new ArrayList<Object>(Collections.singletonList(entry));
    }
}
