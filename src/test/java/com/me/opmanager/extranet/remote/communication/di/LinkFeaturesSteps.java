/*
 * Static steps run inside a probe JVM that drive its monitoring through the event manager, the
 * topology API and NotifyMonitorEvents. Each step returns a value the Central-side test compares
 * against. The steps share no fields and meet only in the probe's database, so renameDevice and
 * deleteDevice work on the sw1 that addDevice put there and must run after it. props and rows
 * build the key-value Properties and the single-row ProcessMonitor DataObjects the steps send.
 */
package com.me.opmanager.extranet.remote.communication.di;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.NotifyMonitorEvents;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.Properties;

/**
 * The probe half of LinkFeaturesTest: what the probe's monitoring does through the host's event and topology APIs and
 * NotifyMonitorEvents, run inside a probe started by the host launcher (ProbeJvm.run "LinkFeaturesSteps#method").
 */
public final class LinkFeaturesSteps {

    /**
     * The test runs this same statement on Central, so both sides have the table before rows
     * arrive. Its column order ID, NAME, STATUS is the order of expected row strings such as
     * 2|postgres|0.
     */
    static final String CREATE_TABLE = "CREATE TABLE ProcessMonitor (ID BIGINT PRIMARY KEY, NAME VARCHAR(100), STATUS INTEGER)";

    private LinkFeaturesSteps() {
    }

    /** J12: a device-down event, which raises its alert. */
    public static String raiseAlert() throws Exception {
        Event event = new Event();
        // Severity 1, text and source are what the Central-side join compares as 1|dev1 is
        // down|dev1, and dev1_Status is the key it looks the alert up by.
        event.setProperties(props("entity", "dev1_Status", "source", "dev1", "category", "Switch", "severity", "1",
                "ALARMCODE", "Status_Down", "text", "dev1 is down"));
        // Returns the entity of the event handed back by addEvent, so the caller sees the key it
        // was stored under.
        return EventMgr.addEvent(event).getEntity();
    }

    /** J13: two discovered switches. */
    public static String addDevice() {
        // Both switches are added, but only sw1 is returned and used by the later steps; sw2 is
        // left for a delete made from Central.
        for (String name : new String[] {"sw1", "sw2"}) {
            OpManagerObject mo = new OpManagerObject();
            // The display name takes the name's third character, so sw1 gives Switch 1 (the value
            // awaited on Central) and sw2 gives Switch 2.
            mo.setProperties(props("name", name, "type", "Switch", "displayName", "Switch " + name.charAt(2)));
            topo().addObject(mo);
        }
        return "sw1";
    }

    public static String renameDevice() {
        // Depends on addDevice having added sw1 earlier in the same probe.
        ManagedObject mo = topo().checkOut("sw1");
        mo.setProperties(props("displayName", "Core switch"));
        topo().updateObject(mo, true, true);
        return mo.getDisplayName();
    }

    public static String deleteDevice() {
        topo().deleteObject(topo().getByName("sw1"), false, true);
        // String.valueOf turns a lookup that finds nothing into the text null, which is what the
        // caller asserts; an object still present would print as something else.
        return String.valueOf(topo().getByName("sw1"));
    }

    /**
     * J14, in this order: rows java, postgres, sshd (status 1); postgres set to 0; sshd deleted; ProcessMonitor_1 made
     * like ProcessMonitor and filled with its rows of status 1; java's row cleaned up; then StatsData's window
     * [1000, 2000) dumped and sent as the host's archiver does. Returns whether the dump was sent.
     */
    public static boolean monitorEvents() throws Exception {
        // Three StatsData rows are added: POLLID 7 at 1500 and 2500, and POLLID 8 at 1700 with no
        // value. Only 1500 and 1700 fall inside the later window [1000, 2000).
        TestHomes.sql(CREATE_TABLE, "INSERT INTO StatsData VALUES (7, 1500, '42'), (7, 2500, '44'), (8, 1700, NULL)");
        String[] names = {"java", "postgres", "sshd"};
        for (int i = 0; i < names.length; i++) {
            // IDs are the loop index plus one, so java=1, postgres=2, sshd=3, all with STATUS 1.
            NotifyMonitorEvents.sendData(rows(props("ID", String.valueOf(i + 1), "NAME", names[i], "STATUS", "1")), 333);
        }
        UpdateQueryImpl update = new UpdateQueryImpl("ProcessMonitor");
        update.setUpdateColumn("STATUS", "0");
        update.setCriteria(new Criteria(new Column("ProcessMonitor", "NAME"), "postgres", 0));
        // After this update and the delete below, ProcessMonitor holds java (1) and postgres (0);
        // sshd is gone.
        NotifyMonitorEvents.sendUpdateQuery(update, 333);
        NotifyMonitorEvents.sendDeleteCriteria(new Criteria(new Column("ProcessMonitor", "NAME"), "sshd", 0), 333);
        NotifyMonitorEvents.getInstance().notifyDynamicTableCreationEvent("ProcessMonitor", "ProcessMonitor_1", 337);
        // At this point only java still has STATUS 1, so the copy into ProcessMonitor_1 is just
        // 1|java|1, provided Central applies the events in the order they were sent.
        NotifyMonitorEvents.sendQueryEvent("INSERT INTO ProcessMonitor_1 SELECT * FROM ProcessMonitor WHERE STATUS = 1", 337);
        // Removes java's row from ProcessMonitor only, leaving 2|postgres|0 there while
        // ProcessMonitor_1 keeps its copy.
        NotifyMonitorEvents.notifyCleanUpEvent(rows(props("ID", "1")), "ProcessMonitor", 333);
        NotifyMonitorEvents.getInstance().notifyArchiveEvent("StatsData", "TTIME >= 1000 AND TTIME < 2000", "StatsData", "1000", "2000");
        // The file name joins the table name and the two bounds with commas. The boolean from
        // sendFile is the step's result, and the test expects it as true.
        return NOCServerCommAPI.getInstance().sendFile("StatsData,1000,2000", DataTransferID.DATA_ARCHIVES, 1);
    }

    private static TopoAPI topo() {
        // Looked up by name on each call.
        return (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    /**
     * Arguments are read as key/value pairs, so props("a","1","b","2") gives a=1 and b=2. An odd
     * count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its
     * last value.
     */
    static Properties props(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    /**
     * Wraps the properties as one row of the fixed table ProcessMonitor, with each property
     * becoming the column of the same name holding its string value.
     */
    private static WritableDataObject rows(Properties columns) {
        Row row = new Row("ProcessMonitor");
        for (String c : columns.stringPropertyNames()) {
            row.set(c, columns.getProperty(c));
        }
        WritableDataObject d = new WritableDataObject();
        d.addRow(row);
        return d;
    }
}
