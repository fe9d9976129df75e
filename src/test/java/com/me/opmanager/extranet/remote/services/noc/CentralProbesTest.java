/*
 * Tests how Central takes in a probe's ID request and how it forgets a deleted probe or customer,
 * all against one Central home set up once for the class. request calls SPPRegionalSession's
 * createIdRequest by reflection, so the XML is exactly what a probe would send, and then stamps
 * the probe name, customer and clock on it. register passes that request to
 * SPPNOCHandler.processIdRequest and returns the reply element. waitFor polls, because some rows
 * are written by a thread that registration starts. The other test classes in this package reuse
 * these three static helpers, so each test gives its probe and customer names of its own.
 */
package com.me.opmanager.extranet.remote.services.noc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** J03 (Central half, with M1), J20 and J21: probes come in by their ID request, customers and probes are listed and deleted. */
public class CentralProbesTest {

    /**
     * Central's home, shared by every test; assertForgotten checks for each probe's
     * state/communication directory under it.
     */
    private static File home;

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs once for the class, so the database and the handler singletons keep whatever each
        // earlier test left behind.
        home = TestHomes.home("CentralProbesTest", TestHomes.CENTRAL);
    }

    /** The probe's own ID request (SPPRegionalSession's) for this probe and customer: the Element Central's processIdRequest takes. */
    public static Element request(String probe, String customer, boolean warmStart, long regionTime) throws Exception {
        // The method is looked up by its name and its single boolean parameter, so a change to
        // that signature makes this throw NoSuchMethodException; setAccessible lets the call
        // through whatever its access.
        Method build = SPPRegionalSession.class.getDeclaredMethod("createIdRequest", boolean.class);
        build.setAccessible(true);
        // The null receiver works only because the method is static; the DataObject wraps a
        // document whose first child is the request element.
        Element request = XmlParseUtil.getFirstChild(((DataObject) build.invoke(null, warmStart)).getElementData());
        request.setAttribute("regionID", probe);
        // The probe name goes on the request element, but the customer and the probe's clock go on
        // its first child, where Central reads the details.
        Element details = XmlParseUtil.getFirstChild(request);
        details.setAttribute("CustomerName", customer);
        details.setAttribute("regionTime", String.valueOf(regionTime));
        return request;
    }

    /** Central's answer to the ID request: the reply's Element. */
    public static Element register(String probe, String customer, boolean warmStart, long regionTime) throws Exception {
        // The reply is wrapped the same way; its first child carries the message, timeDiff,
        // authKey and moID attributes.
        return XmlParseUtil.getFirstChild(SPPNOCHandler.getInstance().processIdRequest(request(probe, customer, warmStart, regionTime)));
    }

    /** Waits until the query has a row: some rows are written by a thread of the registration. */
    public static void waitFor(String query) throws Exception {
        // The supplier reruns the query until it returns at least one row, and await stops once it
        // yields true.
        TestHomes.await(query, true, () -> !TestHomes.query(query).isEmpty());
    }

    @Test
    public void freshProbeIsStoredWithItsKeyAndTimeDifference() throws Exception {
        // The probe's clock is 600000 ms behind, so the expected timeDiff is Central's time minus
        // the probe's: now - (now - 600000) = 600000.
        Element reply = register("reg1", "Cust1", false, System.currentTimeMillis() - 600000L);
        // An empty message means the probe was accepted; a refusal puts its reason here, as in the
        // build mismatch test.
        assertEquals("", reply.getAttribute("message"));
        assertEquals("M1: Central is 10 minutes ahead of the probe", "600000", reply.getAttribute("timeDiff"));
        String key = reply.getAttribute("authKey");
        assertEquals(key, ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion("reg1"));
        String moID = reply.getAttribute("moID");
        // One joined row proves it all: TYPE Region, the MOID from the reply, Cust1 both as the
        // mapped customer and as the object's SITEID, and FRESHINST true for a cold start.
        assertEquals(Collections.singletonList("Region|" + moID + "|Cust1|true"), TestHomes.query("SELECT mo.TYPE, mo.MOID, "
                + "ci.CUSTOMERNAME, ri.FRESHINST FROM ManagedObject mo JOIN RegionalServerInfo ri ON ri.NAME = mo.NAME JOIN "
                + "CustomerToRegionalServerMap m ON m.REGIONALSERVERID = mo.MOID JOIN CustomerInfo ci ON ci.CUSTOMERID = m.CUSTOMERID "
                + "AND ci.CUSTOMERID = mo.SITEID WHERE mo.NAME = 'reg1'"));
        // The second registration starts only after the registration thread has written this
        // probe's EEUpgradeDetails row.
        waitFor("SELECT 1 FROM EEUpgradeDetails WHERE PROBENAME = 'reg1'");

        // A warm start of a known probe keeps its MOID and sends back an empty authKey, so only
        // the first, cold registration hands out a key.
        reply = register("reg1", "Cust1", true, System.currentTimeMillis());
        assertEquals("a warm start refreshes the probe", "", reply.getAttribute("message"));
        assertEquals(moID, reply.getAttribute("moID"));
        assertEquals("", reply.getAttribute("authKey"));
    }

    @Test
    public void wrongBuildAndUnknownProbeAreRefused() throws Exception {
        Element request = request("reg2", "Cust2", false, System.currentTimeMillis());
        // A build of 1 cannot match Central's own build, so the request is refused before anything
        // is stored.
        XmlParseUtil.getFirstChild(request).setAttribute("build", "1");
        Element reply = XmlParseUtil.getFirstChild(SPPNOCHandler.getInstance().processIdRequest(request));
        assertEquals("Build Mismatch", reply.getAttribute("message"));
        // A warm start from a name Central never registered is refused as well.
        assertTrue(register("unknown", "Cust2", true, System.currentTimeMillis()).getAttribute("message").contains("not be a registered one"));
        assertEquals(Collections.emptyList(), TestHomes.query("SELECT NAME FROM ManagedObject WHERE NAME IN ('reg2', 'unknown')"));
    }

    /** Central has nothing left of the probe: key, rows under its name or MOID (its devices too), session. */
    private static void assertForgotten(String probe, String moID) throws Exception {
        assertFalse(ProbeAuthenticationHandler.getInstance().isRegionExists(probe));
        // Each UNION ALL branch looks in another table, so a single leftover row anywhere fails
        // this one emptiness check; PROBEID = moID also catches the probe's devices.
        assertEquals(Collections.emptyList(), TestHomes.query("SELECT NAME FROM ManagedObject WHERE NAME = '" + probe + "' OR PROBEID = " + moID
                + " UNION ALL SELECT NAME FROM RegionalServerInfo WHERE NAME = '" + probe + "' UNION ALL SELECT REGIONID FROM EEPIKDetails WHERE "
                + "REGIONID = '" + probe + "' UNION ALL SELECT '' FROM FailOverDetails WHERE ID = " + moID + " UNION ALL SELECT PROBENAME FROM "
                + "EEUpgradeDetails WHERE PROBEID = " + moID + " UNION ALL SELECT '' FROM MANAGEDOBJECTID WHERE MOID = " + moID
                + " UNION ALL SELECT '' FROM CustomerToRegionalServerMap WHERE REGIONALSERVERID = " + moID));
        assertFalse(SPPNOCHandler.getInstance().getCommTable().containsKey(probe));
        assertFalse(new File(home, "state/communication/" + probe).exists());
    }

    @Test
    public void deletedProbeIsForgotten() throws Exception {
        RegionalServerHandler rsh = RegionalServerHandler.getInstance();
        Element reply = register("del1", "Cust3", false, System.currentTimeMillis());
        waitFor("SELECT 1 FROM EEUpgradeDetails WHERE PROBENAME = 'del1'");
        // The count is taken after registration, so a deletion must lower it by exactly one.
        int count = rsh.getRegionalServerCount();
        assertNotNull(SPPNOCHandler.getInstance().getSession("del1"));
        assertTrue(new File(home, "state/communication/del1").isDirectory());

        assertTrue(rsh.deleteRegionalServer("del1", "PRIMARY"));
        assertEquals(count - 1, rsh.getRegionalServerCount());
        // The key handed out at registration must no longer be valid once its probe is gone.
        assertEquals(Boolean.FALSE, ProbeAuthenticationHandler.getInstance().validateAuthKey("del1", reply.getAttribute("authKey")));
        assertForgotten("del1", reply.getAttribute("moID"));
    }

    @Test
    public void customerIsAddedListedAndDeletedWithItsProbes() throws Exception {
        CustomerHandler ch = CustomerHandler.getInstance();
        // The empty table gives no details beyond the name, and the returned ID is the one the
        // listing must show.
        long id = ch.addCustomer("Acme", new Hashtable<String, String>());
        String moID = register("acme1", "Acme", false, System.currentTimeMillis()).getAttribute("moID");
        waitFor("SELECT 1 FROM EEUpgradeDetails WHERE PROBENAME = 'acme1'");
        // The device row points at the probe through PROBEID, so the listing should show one probe
        // and one device for Acme.
        TestHomes.sql("INSERT INTO UsertoCustomerMap VALUES (1, -1)", "INSERT INTO ManagedObject (NAME, CLASSNAME, TYPE, MOID, PROBEID, "
                + "MANAGED) VALUES ('acmedev', 'com.adventnet.nms.topodb.Node', 'Node', 900001, " + moID + ", true)");

        // Keeps the last entry named Acme; if none is listed, listed stays null and the next line
        // fails with a NullPointerException.
        Properties listed = null;
        for (Properties p : ch.getCustomerList()) {
            listed = "Acme".equals(p.getProperty("CustomerName")) ? p : listed;
        }
        assertEquals(String.valueOf(id), listed.getProperty("CustomerID"));
        assertEquals("1", listed.getProperty("ProbeCount"));
        assertEquals("1", listed.getProperty("DeviceCount"));

        // Deleting the customer by name must take its probe and that probe's device with it, as
        // assertForgotten checks.
        ch.deleteCustomer("Acme");
        assertFalse(ch.doesCustomerExist("Acme"));
        assertForgotten("acme1", moID);
    }
}
