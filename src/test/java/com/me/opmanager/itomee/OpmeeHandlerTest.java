/*
 * Tests OpmeeHandler on a Central home that setUp seeds with two Region probes, two Node devices
 * and two customers. The first test reads the cached probe and site maps, then adds a third probe.
 * It checks that reInitializeCache picks up the new probe and records a refreshProbeDetails push
 * to ALL in logs/pns.txt. The second test runs the join fragments the handler builds inside real
 * queries. It runs them once as a plain Central and once with NmsUtil.isMSPCentral set.
 */
package com.me.opmanager.itomee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestHomes;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** J23: the probe and customer cache of Central, its refresh push, and the SQL join fragments. */
public class OpmeeHandlerTest {

    private static File home;

    @BeforeClass
    public static void setUp() throws Exception {
        home = TestHomes.home("OpmeeHandlerTest", TestHomes.CENTRAL);
        // dev9 sits in site 9 under probe 109, and neither has a Region row, so dev9 shows whether
        // a join drops or keeps devices with no matching probe.
        TestHomes.sql("INSERT INTO ManagedObject (NAME, TYPE, DISPLAYNAME, MOID, PROBEID, SITEID) VALUES "
                        + "('probe1', 'Region', 'Probe One', 101, 101, 1), ('probe2', 'Region', 'Probe Two', 102, 102, 2), "
                        + "('dev1', 'Node', 'Device 1', 201, 101, 1), ('dev9', 'Node', 'Device 9', 209, 109, 9)",
                "INSERT INTO CustomerInfo (CUSTOMERID, CUSTOMERNAME) VALUES (1, 'Cust A'), (2, 'Cust B')");
    }

    @Test
    public void probesAndCustomersAreCachedAndRefreshed() throws Exception {
        OpmeeHandler h = OpmeeHandler.getInstance();
        assertEquals(new HashSet<>(Arrays.asList("probe1", "probe2")), new HashSet<>(h.getAllProbeNames()));
        assertEquals(2, h.getProbeList().size());
        assertEquals("Probe One", h.getProbeDisplayName(101L));
        assertEquals("Probe Two", h.getProbeDisplayName("probe2"));
        assertEquals(2L, h.getCustomerIDForProbe(102L));
        // With isMSPCentral false, site 1 maps to the probe's display name "Probe One", not to the
        // customer name "Cust A".
        assertEquals("Probe One", h.getCustomerDisplayName(1L));
        Map<String, String> sites = new HashMap<>();
        sites.put("1", "Probe One");
        sites.put("2", "Probe Two");
        assertEquals(sites, h.getCustomerMap());
        // The widget map is the site map plus key "0", which carries the localized Site label.
        sites.put("0", NmsUtil.GetString("webclient.mapdata.view.Site"));
        assertEquals(sites, h.getCustomerMapForWidget());

        TestHomes.sql("INSERT INTO ManagedObject (NAME, TYPE, DISPLAYNAME, MOID, PROBEID, SITEID) VALUES ('probe3', 'Region', 'Probe Three', 103, 103, 3)");
        h.reInitializeCache();
        assertEquals("Probe Three", h.getProbeDisplayName("probe3"));
        List<String> pushed = Files.readAllLines(new File(home, "logs/pns.txt").toPath());
        // Each push line is the target, a tab, then the JSON message.
        assertTrue(pushed.contains("ALL\t{\"refreshProbeDetails\":{}}"));
    }

    @Test
    public void joinFragmentsAddProbeOrCustomerColumns() throws Exception {
        OpmeeHandler h = OpmeeHandler.getInstance();
        String select = "SELECT mo.NAME, ProbeDetails.PROBEDISPLAYNAME FROM ManagedObject mo ";
        String nodes = " WHERE mo.TYPE='Node' ORDER BY mo.NAME";
        // getProbeJoin behaves as an inner join, so dev9 with its unmatched SITEID drops out.
        // getAlertProbeJoin keeps dev9 with a null probe name.
        assertEquals(Arrays.asList("dev1|Probe One"), TestHomes.query(select + h.getProbeJoin("mo.SITEID") + nodes));
        assertEquals(Arrays.asList("dev1|Probe One", "dev9|null"),
                TestHomes.query(select + h.getAlertProbeJoin("mo.SITEID", false, false, null) + nodes));

        // isMSPCentral is a static flag seen by the whole JVM, so the finally resets it before
        // other tests run.
        NmsUtil.isMSPCentral = true;
        try {
            Map<String, String> customers = new HashMap<>();
            customers.put("1", "Cust A");
            customers.put("2", "Cust B");
            assertEquals(customers, h.getCustomerMap());
            // With the flag set, the two-argument getProbeJoin fills the column with customer
            // names. The four-argument form joined on mo.PROBEID still yields probe names and
            // keeps dev9.
            assertEquals(Arrays.asList("dev1|Cust A"), TestHomes.query(select + h.getProbeJoin("mo.SITEID", true) + nodes));
            assertEquals(Arrays.asList("dev1|Probe One", "dev9|null"),
                    TestHomes.query(select + h.getProbeJoin("mo.SITEID", true, true, "mo.PROBEID") + nodes));
        } finally {
            NmsUtil.isMSPCentral = false;
        }
    }
}
