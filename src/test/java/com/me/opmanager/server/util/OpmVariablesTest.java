/*
 * Builds one Central test home with a region object, two nodes, an interface, a poll with two
 * samples and custom fields, then checks what OpmVariables makes of notification text. alarm()
 * raises an event through EventMgr and returns the Properties of the alert it produced, which the
 * tests hand to OpmVariables. The template-list test reads getMailVariables maps through has().
 * All tests share the setUp data, and the last test also changes shared state: a SystemSettings
 * row that stays and the static NmsUtil.isFWA flag, which it resets in finally.
 */
package com.me.opmanager.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestHomes;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** J24: $-variables of a notification text replaced for an alarm, and the variable lists of the templates. */
public class OpmVariablesTest {

    /**
     * Kept so a test can read the notification log written under this home.
     */
    private static File home;

    /**
     * Runs once for the class; nothing created here is removed, so every test sees the same
     * objects and rows.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        home = TestHomes.home("OpmVariablesTest", TestHomes.CENTRAL);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // The body test expects display names here: "Core Router" for dependent=core1 and "Probe
        // One" for the probe name; add() gives every object probe ID 101.
        add(topo, new ManagedObject(), "probe1", "Probe One", "type=Region");
        add(topo, new Node(), "core1", "Core Router", "type=Router");
        add(topo, new Node(), "10.1.1.5", "Web Server", "type=Windows 2019", "ipAddress=10.1.1.5", "isSNMP=true",
                "dependent=core1", "hardDiskSize=500 GB", "ramSize=16 GB");
        // ifName eth3, display name Uplink and ifIndex 3 are the values interfaceAlarmTextIsFilled
        // relies on.
        add(topo, new SnmpInterface(), "IF-10.1.1.5-3", "Uplink", "type=Interface", "parentNode=10.1.1.5", "ifIndex=3", "ifName=eth3");
        PolledData pd = new PolledData();
        pd.setId(500);
        pd.setName("CPUUtilization");
        pd.setAgent("10.1.1.5");
        pd.setOid("1.3.6.1.2.1.25.3.3.1.2");
        pd.setProtocol("SNMP");
        ((PollAPI) NmsUtil.getAPI("PollAPI")).addPoll(pd);
        // Custom field values are stored by alias: Location is COL1 with "Rack 4" on the device,
        // Circuit is COL2 with "MPLS-77" on the interface.
        TestHomes.sql("INSERT INTO StatsData (POLLID, TTIME, VAL) VALUES (500, 1, '40'), (500, 2, '93')",
                "INSERT INTO CustomFieldProps (FIELDID, FIELDNAME, ALIASNAME, FIELDTYPE) VALUES (1, 'Location', 'COL1', 1), (2, 'Circuit', 'COL2', 2)",
                "INSERT INTO CustomFieldsForDevices (NAME, ALIASNAME, FIELDVALUE) VALUES ('10.1.1.5', 'COL1', 'Rack 4')",
                "INSERT INTO CustomFieldsForInterfaces (NAME, ALIASNAME, FIELDVALUE) VALUES ('IF-10.1.1.5-3', 'COL2', 'MPLS-77')");
    }

    /**
     * Each "key=value" is split with limit 2, so a value containing '=' stays whole, and is passed
     * to setProperties in its own Properties; a prop without '=' throws
     * ArrayIndexOutOfBoundsException at kv[1].
     */
    private static void add(TopoAPI topo, ManagedObject mo, String name, String displayName, String... props) {
        mo.setName(name);
        mo.setDisplayName(displayName);
        mo.setProbeID(101);
        for (String p : props) {
            String[] kv = p.split("=", 2);
            Properties one = new Properties();
            one.setProperty(kv[0], kv[1]);
            mo.setProperties(one);
        }
        topo.addObject(mo);
    }

    /** The alarm the event raises, as the alert store gives it. */
    private static Properties alarm(String entity, String alarmCode, String pollId) throws Exception {
        // Source, category, severity "1" and text "CPU is high" are fixed; the alert is checked
        // out and unlocked at once, and tests read its id and modTime from the returned
        // Properties.
        Properties p = new Properties();
        p.setProperty("source", "10.1.1.5");
        p.setProperty("entity", entity);
        p.setProperty("category", "Server");
        p.setProperty("severity", "1");
        p.setProperty("text", "CPU is high");
        p.setProperty("ALARMCODE", alarmCode);
        p.setProperty("EVENTTYPE", "Threshold");
        p.setProperty("pollid", pollId);
        Event e = new Event();
        e.setProperties(p);
        EventMgr.addEvent(e);
        AlertAPI api = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        Alert a = api.checkOutIfAvailable(entity);
        api.unlock(a);
        return a.getProperties();
    }

    @Test
    public void deviceAlarmTextIsFilled() throws Exception {
        // Expected subject: severity "1" shows as "Critical", and the time is formatted with the
        // same ReportUtil call from the alarm's modTime.
        Properties alarm = alarm("10.1.1.5_CPU", "CPU_UTIL", "500");
        Properties texts = new Properties();
        texts.setProperty("subject", "$message on $DeviceField(ipAddress): $displayName $stringseverity since $strModTime");
        texts.setProperty("body", "#$alarmid $category/$eventType $entity=$lastPolledValue; $DeviceField(type) snmp=$DeviceField(isSNMP)"
                + " via $DeviceField(dependent) $DeviceField(hardDiskSize)/$DeviceField(ramSize) on $DeviceField(probeName);"
                + " $MonitorField(monitorName) $MonitorField(protocol) at $CustomField(Location)");
        // The Properties form replaces each value and keeps the keys subject and body.
        Properties out = new OpmVariables(alarm).replaceOpmVariables(texts);
        assertEquals("CPU is high on 10.1.1.5: Web Server Critical since "
                + ReportUtil.getInstance().formatDefaultTime(Long.parseLong(alarm.getProperty("modTime"))), out.getProperty("subject"));
        assertEquals("#" + alarm.getProperty("id") + " Server/Threshold 10.1.1.5_CPU=93; Windows 2019 snmp=true via Core Router"
                + " 500 GB/16 GB on Probe One; CPUUtilization SNMP at Rack 4", out.getProperty("body"));
    }

    @Test
    public void interfaceAlarmTextIsFilled() throws Exception {
        OpmVariables v = new OpmVariables(alarm("10.1.1.5_IF3", "IF-RxUtil_3", "500"));
        assertEquals("eth3 (Uplink) MPLS-77", v.replaceOpmVariables("$IntfField(ifName) ($IntfField(displayName)) $IntfCustomField(Circuit)"));
    }

    @Test
    public void variablesWithoutValueAndTestAlarms() throws Exception {
        // Poll 501 has no poll or samples and EVENTTYPE is removed: $lastPolledValue becomes "-",
        // while monitor and interface variables stay as written for this alarm.
        Properties alarm = alarm("10.1.1.5_MEM", "MEM_UTIL", "501");
        alarm.remove("EVENTTYPE");
        OpmVariables v = new OpmVariables(alarm);
        assertEquals("CPU is high: - $MonitorField(monitorName) $IntfField(ifName)",
                v.replaceOpmVariables("$message: $lastPolledValue $MonitorField(monitorName) $IntfField(ifName)"));
        // an alarm property the alarm lacks: the text is left as it was and the failure logged
        assertEquals("$message ($eventType)", v.replaceOpmVariables("$message ($eventType)"));
        // Reads the whole log under home in the default charset; a missing file makes readAllBytes
        // throw.
        assertTrue(new String(Files.readAllBytes(new File(home, "logs/NOTIFICATION.txt").toPath())).contains("$message ($eventType)"));
        // An alarm with only ALARMCODE "testCode" leaves $message and $DeviceField text as it was.
        Properties test = new Properties();
        test.setProperty("ALARMCODE", "testCode");
        assertEquals("$message on $DeviceField(type)", new OpmVariables(test).replaceOpmVariables("$message on $DeviceField(type)"));
    }

    @Test
    public void templateListsNameEveryVariable() throws Exception {
        // Built without an alarm; getMailVariables maps a tab name to a List of Properties with
        // "key" and "value".
        OpmVariables v = new OpmVariables();
        Map lists = v.getMailVariables(false);
        assertTrue(has(lists, "Alarm variables", "Alarm ID", "$alarmid"));
        assertTrue(has(lists, "Device properties", "RAM size", "$DeviceField(ramSize)"));
        assertTrue(has(lists, "Custom fields of devices", "Location", "$CustomField(Location)"));
        assertTrue(has(lists, "Custom fields of interfaces", "Circuit", "$IntfCustomField(Circuit)"));
        assertTrue(has(lists, "Probe properties", "Probe name", "$DeviceField(probeName)"));
        assertFalse(v.getMailVariables(true).containsKey("NetFlow alarm variables"));

        // This row stays in the shared database for any test run after this one.
        TestHomes.sql("INSERT INTO SystemSettings (PROPNAME, PROPVAL) VALUES ('isNFAVisible', 'true')");
        lists = v.getMailVariables(true);
        assertTrue(has(lists, "NetFlow alarm variables", "Source name", "Source name: $NetFlowField(sourceName)"));
        assertFalse(lists.containsKey("Firewall alarm variables"));
        // The static flag is reset in finally so a failed assert cannot leave it set; with it set,
        // the Firewall tab appears and the NetFlow tab does not, even though isNFAVisible is still
        // true.
        NmsUtil.isFWA = true;
        try {
            lists = v.getMailVariables(true);
            assertTrue(has(lists, "Firewall alarm variables", "Criteria", "Criteria: $FwaField(criteria)"));
            assertFalse(lists.containsKey("NetFlow alarm variables"));
        } finally {
            NmsUtil.isFWA = false;
        }
    }

    /**
     * A tab missing from the map makes the loop throw NullPointerException rather than return
     * false, so absence is checked with containsKey instead.
     */
    private static boolean has(Map lists, String tab, String key, String value) {
        for (Object o : (List) lists.get(tab)) {
            Properties p = (Properties) o;
            if (key.equals(p.getProperty("key")) && value.equals(p.getProperty("value"))) {
                return true;
            }
        }
        return false;
    }
}
