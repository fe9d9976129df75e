package com.me.opmanager.extranet.remote.communication.di;

import static org.junit.Assert.assertEquals;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.alertdb.AlertAnnotation;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.ProbeJvm;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.di.noc.NocTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * J12-J14 between Central (this JVM, real servlets over HTTP) and a probe started by the host launcher in a second JVM
 * (its EVENT_FILTERS name RegionalAlertFilter): what the probe's monitoring does there (LinkFeaturesSteps) reaches
 * Central's listeners, and Central's alarm operations and topology changes are applied on the probe.
 */
public class LinkFeaturesTest {

    /**
     * probe.run takes "ClassName#method", so a step name is appended to this prefix.
     */
    private static final String STEPS = LinkFeaturesSteps.class.getName() + "#";
    private static ProbeJvm probe;

    @BeforeClass
    public static void setUp() throws Exception {
        TestHomes.centralHome("LinkFeaturesTest");
        // the probe's database URL without a port (PostgreSQL's default)
        probe = ProbeJvm.startProbe("LinkProbe", TestHomes.startCentral(), "DB_URL=jdbc:postgresql://localhost/"
                + System.getProperty("opm.test.db", "opm_test") + "_linkprobe?user=opm&password=opm");
        // Waits up to 60000 ms for the probe to register with Central.
        probe.awaitRegistration(60000);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestHomes.stopCentral(probe);
    }

    /** J12: the probe's alert is stored on Central as the probe's event; annotate, pick up and unpick there reach the probe's alert. */
    @Test
    public void alertsGoToCentralAndCentralsAlarmOperationsComeBack() throws Exception {
        assertEquals("dev1_Status", probe.run(STEPS + "raiseAlert", 30000));
        // The PROPS match shows the event was stored with the probe's region; severity 1 and the
        // text are the ones raiseAlert set.
        central("SELECT a.SEVERITY, a.MESSAGE, e.SOURCE FROM Alert a JOIN Event e ON e.ENTITY = a.ENTITY"
                + " WHERE a.ENTITY = 'dev1_Status' AND e.PROPS LIKE '%region=LinkProbe%'", "1|dev1 is down|dev1");

        AlertAnnotation note = new AlertAnnotation();
        note.setEntity("dev1_Status");
        note.setNotes("uplink checked");
        note.setWho("admin");
        // back to back: the probe applies them in Central's order
        for (int i = 0; i < 3; i++) {
            // Each round sends one annotation, a pick up and then either an unpick or a second
            // pick up, back to back.
            EventMgr.getFaultMgr().addAnnotation(note, "admin", true);
            setOwner("admin");
            // Rounds 0 and 1 end unpicked and round 2 ends with admin, so the probe must finish on
            // WHO = admin if it kept Central's order.
            setOwner(i < 2 ? "Unacknowledge" : "admin");
        }
        // Three annotations, one per round, all from admin with the same notes, so MIN returns
        // those values.
        onProbe("SELECT COUNT(*), MIN(WHO), MIN(NOTES) FROM AlertAnnotation WHERE ENTITY = 'dev1_Status'", "3|admin|uplink checked");
        onProbe("SELECT WHO FROM Alert WHERE ENTITY = 'dev1_Status'", "admin");
    }

    /**
     * J13: a device added, changed and deleted on the probe, beside an object of Central's own; Central's change and delete
     * of the probe's devices applied on the probe.
     */
    @Test
    public void topologyChangesGoBothWays() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // An object of Central's own sits beside the probe's devices; the RegionalServerInfo join
        // keeps the query to the probe's sw1.
        OpManagerObject own = new OpManagerObject();
        own.setProperties(LinkFeaturesSteps.props("name", "central-sw", "type", "Switch"));
        topo.addObject(own);
        String onCentral = "SELECT m.DISPLAYNAME FROM ManagedObject m JOIN RegionalServerInfo r ON r.STARTID = m.PROBEID"
                + " WHERE m.NAME = 'sw1' AND r.NAME = 'LinkProbe'";
        probe.run(STEPS + "addDevice", 30000);
        central(onCentral, "Switch 1");
        probe.run(STEPS + "renameDevice", 30000);
        central(onCentral, "Core switch");

        // This is the probe's sw1 as Central holds it, so Central's change has to travel back to
        // the probe.
        ManagedObject mo = topo.checkOut("sw1");
        Properties p = new Properties();
        p.setProperty("displayName", "Core switch (Central)");
        mo.setProperties(p);
        topo.updateObject(mo, true, true);
        onProbe("SELECT DISPLAYNAME FROM ManagedObject WHERE NAME = 'sw1'", "Core switch (Central)");

        // "null" means sw1 is no longer found on the probe after its own delete.
        assertEquals("null", probe.run(STEPS + "deleteDevice", 30000));
        central("SELECT COUNT(*) FROM ManagedObject WHERE NAME = 'sw1'", "0");
        // sw2 was added by the probe and deleted here on Central; the delete must reach the probe.
        topo.deleteObject(topo.getByName("sw2"), false, true);
        onProbe("SELECT COUNT(*) FROM ManagedObject WHERE NAME = 'sw2'", "0");
    }

    /** J13: the probes' bulk adds are added by one scheduler's threads, not by a new scheduler each. */
    @Test
    public void bulkAddsShareTheirThreads() throws Exception {
        for (String name : new String[] {"bulk1", "bulk2"}) {
            Element root = XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(
                    LinkFeaturesSteps.props("requestID", "BulkAdded", "region", "LinkProbe"), "Topology"));
            Element mo = (Element) root.appendChild(root.getOwnerDocument().createElement("Topology"));
            mo.setAttribute("implClassName", OpManagerObject.class.getName());
            // Carries the pairs name=bulkN and type=Switch in the delimited form the request uses.
            mo.setAttribute("Properties", "name#opmp#" + name + "#opmpp#type#opmp#Switch");
            NocTopoListener.getInstance().setRequest(DataObjectUtil.getDataObject(root));
            // Waits for each add before sending the next, so both bulk adds have run before the
            // thread count.
            central("SELECT COUNT(*) FROM ManagedObject WHERE NAME = '" + name + "'", "1");
        }
        // Counts every live thread in this JVM whose name starts with NetworkDiscovery; a second
        // scheduler for the second add would make it more than 1.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("NetworkDiscovery")).count());
    }

    /** J14: each kind of monitor event applied on Central in the probe's order, and a table's time window dumped and imported. */
    @Test
    public void monitorEventsAndArchiveDumpsAreAppliedOnCentral() throws Exception {
        // Central needs the table, with the probe's columns, before the probe's events arrive.
        TestHomes.sql(LinkFeaturesSteps.CREATE_TABLE);
        assertEquals("true", probe.run(STEPS + "monitorEvents", 30000));
        // Only postgres is left: sshd was deleted and java cleaned up, and STATUS 0 comes from the
        // update.
        central("SELECT * FROM ProcessMonitor", "2|postgres|0");
        // The copy was made before java's clean-up, so it still holds java's row.
        assertEquals("1|java|1", String.join(";", TestHomes.query("SELECT * FROM ProcessMonitor_1")));
        // TTIME < 3000 would include the 2500 row, so its absence shows only the window was
        // dumped; a NULL VAL reads back as "null".
        central("SELECT POLLID, TTIME, VAL FROM StatsData WHERE TTIME < 3000 ORDER BY TTIME", "7|1500|42;8|1700|null");
    }

    /** Waits until the rows (joined by ';') are expected. */
    private static void central(String sql, String expected) throws Exception {
        TestHomes.await(sql, expected, () -> String.join(";", TestHomes.query(sql)));
    }

    private static void onProbe(String sql, String expected) throws Exception {
        // Same as central, but polling the probe's database.
        TestHomes.await(sql, expected, () -> String.join(";", probe.query(sql)));
    }

    /** A user's pick up (owner) or unpick ("Unacknowledge") of the alert on Central. */
    private static void setOwner(String who) throws Exception {
        AlertAPI api = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        // The finally block releases the checkout even if the update throws, so the next round can
        // check the alert out again.
        Alert alert = api.checkOutIfAvailable("dev1_Status");
        try {
            alert.setWho(who);
            EventMgr.getFaultMgr().updateAlert(alert, "admin", true, false);
        } finally {
            api.unlock(alert);
        }
    }
}
