/*
 * Tests CustomerHandler on a Central home: customers added one by one or in bulk, changed, looked
 * up by name and by ID, linked to probes, users and devices, filtered per user, branded on an MSP
 * Central and deleted by IDs. The helpers build a customer's detail table, read a customer's ID
 * back from CustomerInfo and write device rows straight into ManagedObject. Probes are registered
 * through CentralProbesTest's helpers, so they take the same path a real ID request takes.
 * NmsUtil's MSP flags and APIUtil's current user are static and shared by every test, so each test
 * that sets them resets them in a finally block.
 */
package com.me.opmanager.extranet.remote.services.noc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** J20: customers added (in bulk, on an MSP Central with their branding), changed, read, linked to probes, users and devices, deleted by IDs. */
public class CustomerHandlerTest {

    /**
     * The home under which the MSP test looks for Customers/<id> branding and probes/<name> key
     * files.
     */
    private static File home;

    @BeforeClass
    public static void setUp() throws Exception {
        home = TestHomes.home("CustomerHandlerTest", TestHomes.CENTRAL);
    }

    /**
     * These four keys are what getCustomerInfo gives back, along with CustomerID, as the update
     * test compares.
     */
    private static Hashtable<String, String> customer(String name, String organisation, String person, String email) {
        Hashtable<String, String> c = new Hashtable<String, String>();
        c.put("CustomerName", name);
        c.put("Organisation", organisation);
        c.put("ContactPerson", person);
        c.put("ContactEmail", email);
        return c;
    }

    /**
     * Throws IndexOutOfBoundsException when no customer has that name, which fails the test at
     * once.
     */
    private static long id(String customer) throws Exception {
        return Long.parseLong(TestHomes.query("SELECT CUSTOMERID FROM CustomerInfo WHERE CUSTOMERNAME = '" + customer + "'").get(0));
    }

    /**
     * probeID is a string so it can be spliced in as 0 or as a MOID taken from a reply; SITEID
     * ties the device to a customer.
     */
    private static void device(String name, long moID, String probeID, long siteID) throws Exception {
        TestHomes.sql("INSERT INTO ManagedObject (NAME, CLASSNAME, TYPE, MOID, PROBEID, SITEID, MANAGED) VALUES ('" + name
                + "', 'com.adventnet.nms.topodb.Node', 'Node', " + moID + ", " + probeID + ", " + siteID + ", true)");
    }

    @Test
    public void customersAreAddedInBulkChangedAndFoundWithTheirProbes() throws Exception {
        CustomerHandler ch = CustomerHandler.getInstance();
        Vector<Hashtable<String, String>> bulk = new Vector<Hashtable<String, String>>();
        bulk.add(customer("Bulk1", "Org1", "Ann", "ann@example.com"));
        bulk.add(customer("Bulk2", "Org2", "Ben", "ben@example.com"));
        // ToBeNotified lists the added names in input order, and the absence of a SUCCESS entry is
        // read here as every customer added.
        Hashtable added = ch.addCustomer(bulk);
        assertEquals(Arrays.asList("Bulk1", "Bulk2"), added.get("ToBeNotified"));
        assertNull("all added", added.get("SUCCESS"));
        long id = id("Bulk1");
        assertEquals("Org2", ch.getCustomerInfo("Bulk2").getProperty("Organisation"));
        // Unknown names and IDs give null rather than throwing.
        assertNull(ch.getCustomerInfo("NoSuchCustomer"));
        assertNull(ch.getCustomerInfo(-5L));
        // The "Update" key names the action, and the customer is matched by CustomerName; the
        // result's "Updated" entry lists the names that were changed.
        Hashtable<String, Vector<Hashtable<String, String>>> change = new Hashtable<String, Vector<Hashtable<String, String>>>();
        change.put("Update", new Vector<Hashtable<String, String>>(Arrays.asList(customer("Bulk2", "Org2b", "Ben", "ben@example.com"))));
        assertEquals(Arrays.asList("Bulk2"), ch.updateCustomerInfo(change).get("Updated"));
        assertEquals(Arrays.asList("Org2b"), TestHomes.query("SELECT ORGANISATION FROM CustomerInfo WHERE CUSTOMERNAME = 'Bulk2'"));

        // Updating by ID may also rename the customer, here from Bulk1 to Bulk One.
        assertTrue(ch.updateCustomerDetails(id, customer("Bulk One", "Org1b", "Cid", "cid@example.com")));
        Properties changed = new Properties();
        changed.putAll(customer("Bulk One", "Org1b", "Cid", "cid@example.com"));
        changed.setProperty("CustomerID", String.valueOf(id));
        // Equality of whole Properties objects means getCustomerInfo returns the four fields and
        // CustomerID and nothing else.
        assertEquals(changed, ch.getCustomerInfo(id));

        // Registering under the new name only works if the rename reached CustomerInfo.
        String moID = CentralProbesTest.register("bp1", "Bulk One", false, System.currentTimeMillis()).getAttribute("moID");
        CentralProbesTest.waitFor("SELECT 1 FROM EEUpgradeDetails WHERE PROBENAME = 'bp1'");
        assertEquals(Collections.singletonList("bp1"), ch.getRegionalServerNames("Bulk One"));
        assertEquals("Bulk One", ch.getCustomerForRegion("bp1"));
        Properties probe = new Properties();
        probe.setProperty("ProbeID", moID);
        probe.setProperty("ProbeName", "bp1");
        assertEquals(Collections.singletonList(probe), ch.getProbeListForCustomer(id));
        assertEquals(Collections.singletonMap(Long.valueOf(moID), "bp1"), ch.getProbeIdVsNameForCustomer(id));
        // The name bp1 belongs to a probe, so neither check may accept it.
        assertFalse("a probe's name is taken", ch.isValidCustomer("bp1") || ch.isValidRegion("bp1"));
        TestHomes.sql("INSERT INTO UsertoCustomerMap VALUES (7, " + id + ")");
        // User 7 is mapped to Bulk One, whose only probe is bp1, so the result is that probe's
        // MOID alone.
        assertEquals(moID, ch.getProbeListForUser(7));
    }

    @Test
    public void usersSeeTheirCustomersOnlyAndQueriesAreFilteredByCustomer() throws Exception {
        CustomerHandler ch = CustomerHandler.getInstance();
        ch.addCustomer("Auth1", new Hashtable<String, String>());
        ch.addCustomer("Auth2", new Hashtable<String, String>());
        long c1 = id("Auth1");
        long c2 = id("Auth2");
        // Both devices have PROBEID 0, and only their SITEID sets them apart as belonging to Auth1
        // or to Auth2.
        device("ad1", 900101, "0", c1);
        device("ad2", 900102, "0", c2);
        // User 11 is mapped to customer -1 and user 12 to Auth1; user12's role has an operation
        // named after Auth1, which is what getCustomerInfoWithAuthCheck is expected to go by.
        TestHomes.sql("INSERT INTO UsertoCustomerMap VALUES (11, -1), (12, " + c1 + ")", "INSERT INTO MSPUserType VALUES (12, 'Customer')",
                "INSERT INTO AuthUserRole VALUES ('user12', 'Role12')", "INSERT INTO AuthRoleOperation VALUES ('Role12', 'Auth1 Operation')");
        // User 11, mapped to -1, is authorized for Auth2 without being mapped to it.
        assertTrue(ch.isAuthorizedUser(11, c2));
        assertTrue(ch.isAuthorizedUser(12, c1));
        assertFalse(ch.isAuthorizedUser(12, c2));
        assertEquals(Collections.singleton("Auth1"), ch.getCustomerInfoWithAuthCheck("user12").keySet());

        // The %s takes the filter clause; the %% becomes a single % after String.format, so the
        // LIKE matches ad1 and ad2.
        String devices = "SELECT mo.NAME FROM ManagedObject mo %s WHERE mo.NAME LIKE 'ad%%' ORDER BY 1";
        assertEquals("no filter on a Central that is not MSP", "", ch.getCustomerFilter("mo"));
        // The filter only applies on an MSP Central; the flag is static, so the finally block
        // resets it.
        NmsUtil.isMSPCentral = true;
        try {
            // getCustomerFilter goes by the current user in APIUtil: user 12 sees only Auth1's
            // device, and asking for Auth2, which user 12 may not see, gives no rows.
            APIUtil.getInstance().setUserId(12L);
            assertEquals(Arrays.asList("ad1"), TestHomes.query(String.format(devices, ch.getCustomerFilter("mo"))));
            assertEquals(Collections.emptyList(), TestHomes.query(String.format(devices, ch.getCustomerFilter("mo", c2))));
            APIUtil.getInstance().setUserId(11L);
            // User 11 sees both devices, and with a customer given the filter narrows to that
            // customer's device alone.
            assertEquals(Arrays.asList("ad1", "ad2"), TestHomes.query(String.format(devices, ch.getCustomerFilter("mo"))));
            assertEquals(Arrays.asList("ad2"), TestHomes.query(String.format(devices, ch.getCustomerFilter("mo", c2))));
        } finally {
            NmsUtil.isMSPCentral = false;
            APIUtil.getInstance().setUserId(null);
        }
    }

    @Test
    public void mspCustomerHasItsBrandingInItsProbesKeyZipAndGoesWithItsProbesAndDevices() throws Exception {
        CustomerHandler ch = CustomerHandler.getInstance();
        // Both static flags stay set for the whole test and are cleared in the finally block.
        NmsUtil.isMSPCentral = true;
        NmsUtil.isMSPEdition = true;
        try {
            // getFirstValue reads the new CUSTOMERID from the result; the cast assumes the value
            // is a Long.
            long id = (Long) ch.addCustomer(customer("Msp1", "MspOrg", "Dan", "dan@example.com")).getFirstValue("CustomerInfo", "CUSTOMERID");
            long other = (Long) ch.addCustomer(customer("Msp2", "MspOrg", "Eve", "eve@example.com")).getFirstValue("CustomerInfo", "CUSTOMERID");
            // Adding a customer on an MSP Central creates Customers/<id> holding exactly these two
            // branding files.
            File branding = new File(home, "Customers/" + id);
            assertEquals(new HashSet<String>(Arrays.asList("brandProps.properties", "opmanager_logo_report.gif")),
                    new HashSet<String>(Arrays.asList(branding.list())));

            Element request = CentralProbesTest.request("mp1", "Msp1", false, System.currentTimeMillis());
            // The CustomerID attribute on the details ties the probe to the customer by ID, on top
            // of the name.
            XmlParseUtil.getFirstChild(request).setAttribute("CustomerID", String.valueOf(id));
            String moID = XmlParseUtil.getFirstChild(SPPNOCHandler.getInstance().processIdRequest(request)).getAttribute("moID");
            CentralProbesTest.waitFor("SELECT 1 FROM EEUpgradeDetails WHERE PROBENAME = 'mp1'");
            Properties proxy = new Properties();
            proxy.setProperty("probeName", "mp1");
            proxy.setProperty("proxyHost", "proxy.example.com");
            proxy.setProperty("proxyPort", "3128");
            // The proxy settings end up in the probe's key zip as ProxyServer.properties, checked
            // below.
            assertTrue(RegionalServerHandler.getInstance().updateProbeNATSettings(proxy));
            try (ZipFile zip = new ZipFile(new File(home, "probes/mp1/mp1_Key.zip"))) {
                List<String> names = new ArrayList<String>();
                for (ZipEntry e : Collections.list(zip.entries())) {
                    names.add(e.getName());
                }
                // List equality also checks the order of the entries, with the customer's branding
                // files last.
                assertEquals(Arrays.asList("AuthenticationKey.properties", "ProxyServer.properties", "NOCServerDetails.xml",
                        "NOCServerDetails.dtd", "brandProps.properties", "opmanager_logo_report.gif"), names);
                Properties p = new Properties();
                p.load(zip.getInputStream(zip.getEntry("ProxyServer.properties")));
                assertEquals("proxy.example.com:3128", p.getProperty("host") + ":" + p.getProperty("port"));
            }

            device("mdev", 900201, moID, id);
            // Holds before the move because the device's SITEID is the first customer.
            assertTrue(ch.isSameCustomer(Arrays.asList("mdev"), id, Long.parseLong(moID)));
            // Moves the device to the other customer while keeping it under the same probe.
            ch.updateSelectedCustomer("mdev", other, Long.parseLong(moID), "false");
            // Both lookups go into one string so that a single assertion checks them together.
            assertEquals(other + "|" + moID, ch.getSelectedCustomer("mdev") + "|" + ch.getSelProbeForCustomer("mdev"));
            assertTrue(ch.isSameCustomer(Arrays.asList("mdev"), other, Long.parseLong(moID)));

            // Takes a comma-separated list of IDs and deletes both customers in one call.
            assertTrue(ch.deleteCustomerDetails(id + "," + other));
            // The probe, the device and the probe's FailOverDetails row must be gone along with
            // both customers.
            assertEquals(Collections.emptyList(), TestHomes.query("SELECT CUSTOMERNAME FROM CustomerInfo WHERE CUSTOMERID IN (" + id + ", "
                    + other + ") UNION ALL SELECT NAME FROM ManagedObject WHERE NAME IN ('mp1', 'mdev') UNION ALL SELECT HOSTNAME FROM "
                    + "FailOverDetails WHERE ID = " + moID));
            assertFalse(ProbeAuthenticationHandler.getInstance().isRegionExists("mp1"));
            // The first customer's branding directory and the probe's key directory must be
            // removed from disk.
            assertFalse(branding.exists() || new File(home, "probes/mp1").exists());
        } finally {
            NmsUtil.isMSPCentral = false;
            NmsUtil.isMSPEdition = false;
        }
    }
}
