package com.me.opmanager.extranet.remote.communication.fw.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.me.opmanager.ProbeJvm;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The probe's session (SessionProbeMain, in a second JVM) against Central in this JVM over HTTP: the ID request of a
 * fresh probe, batches with their data IDs and Central's ACKs, and Central's queued objects read by the probe's poll.
 */
public class SPPRegionalSessionTest {

    private static ProbeJvm probe;
    private static String installationKey;
    private static final List<String> received = new Vector<String>();

    @BeforeClass
    public static void setUp() throws Exception {
        TestHomes.centralHome("SPPRegionalSessionTest");
        int port = TestHomes.startCentral();
        SPPNOCHandler.getInstance().registerForNotification(SessionProbeMain.BATCH, new ModuleListener() {
            public void setRequest(DataObject d) {
                received.add(d.getElementData().getAttribute("value"));
            }

            public int getModuleID() {
                return SessionProbeMain.BATCH;
            }

            public void shutDown() {
            }
        });
        installationKey = ProbeAuthenticationHandler.getInstance().getInstallationKey();
        probe = ProbeJvm.start("SPPRegionalSessionTest-probe", SessionProbeMain.class.getName(), String.valueOf(port), installationKey);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestHomes.stopCentral(probe);
    }

    @Test
    public void freshProbeRegistersAndUsesTheKeyCentralIssued() throws Exception {
        // REGISTERED <ID_REQUEST_STATUS> <key sent from now on> <key stored in the probe's EEPIKDetails> <probe key (moID)>
        String[] probeSide = probe.await("REGISTERED ", 60000).split(" ");
        String key = ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion("PROBE1");
        assertNotEquals(installationKey, key);
        assertEquals(Arrays.asList("true", key, "[" + key + "]"), Arrays.asList(probeSide).subList(1, 4));
        assertEquals(Collections.singletonList("Region|" + probeSide[4] + "|DefaultCustomer"), TestHomes.query("SELECT mo.TYPE, mo.MOID, "
                + "ci.CUSTOMERNAME FROM ManagedObject mo JOIN CustomerInfo ci ON ci.CUSTOMERID = mo.SITEID WHERE mo.NAME = 'PROBE1'"));
    }

    @Test
    public void batchesAreReleasedByTheirAckAndARepeatedDataIDIsDropped() throws Exception {
        assertEquals("RELEASED first H=1", probe.await("RELEASED first", 60000));
        assertEquals("RELEASED second H=2", probe.await("RELEASED second", 30000));
        TestHomes.await("the batch repeating H 1 is not handed on", Arrays.asList("first", "second"),
                () -> new ArrayList<String>(received));
    }

    /** The probe polls with the key Central issued: Central refuses the installation key for a known probe. */
    @Test
    public void polledObjectsGoToTheProbeListenerOfTheirType() throws Exception {
        probe.await("REGISTERED ", 60000);
        assertTrue(SPPNOCHandler.getInstance().sendDataToPeer("PROBE1", SessionProbeMain.data("b"), SessionProbeMain.POLLED_B));
        assertTrue(SPPNOCHandler.getInstance().sendDataToPeer("PROBE1", SessionProbeMain.data("a"), SessionProbeMain.POLLED_A));
        assertEquals("POLLED 9101 a", probe.await("POLLED 9101", 30000));
        assertEquals("POLLED 9102 b", probe.await("POLLED 9102", 30000));
    }
}
