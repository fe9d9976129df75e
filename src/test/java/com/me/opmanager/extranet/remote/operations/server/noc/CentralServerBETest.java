/*
 * Starts Central through the host launcher in a fresh test home and checks that it reports itself
 * initialized, that the SPPCommAPI it registers is the regional communication backend, and that
 * its notification handler knows every listed probe data type and every monitor data ID. It then
 * stops all launched processes and checks that both initialization flags are cleared and that type
 * 16 is no longer registered.
 */
package com.me.opmanager.extranet.remote.operations.server.noc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.nms.server.HostServer;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.MonitorDataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import org.junit.Test;

/** J01/J11: Central started by the host registers a listener for each data type a probe sends; shutDown clears the flags. */
public class CentralServerBETest {

    @Test
    public void everyListenerIsRegisteredForItsTypeAndShutDownClearsTheFlags() throws Exception {
        TestHomes.home("CentralServerBETest", TestHomes.CENTRAL, "NCM_INSTALLED=true");
        RunProcessInterface central = HostServer.startProcess(CentralServerBE.class.getName());
        assertTrue(central.isInitialized());
        assertTrue(NmsWrapperUtil.isServerInitialized());
        assertTrue(NmsUtil.getAPI("SPPCommAPI") instanceof SPPRegionalCommBE);
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        // Each type gets its own assertion, so a failure message names the first type that has no
        // listener.
        for (int type : new int[] {0, 1, 2, 9, 11, 16, 201, 700, 701, 2600, 2602, 2603, 2604, 2606, 2607, 2609}) {
            assertTrue("type " + type, handler.isNotificationTypeExist(type));
        }
        for (int type : MonitorDataTransferID.MONITOR_DATA_IDS) {
            assertTrue("monitor data type " + type, handler.isNotificationTypeExist(type));
        }

        // The handler fetched before the stop is queried again afterwards, so the last check sees
        // the same instance's registrations after shutdown.
        HostServer.stopProcesses();
        assertFalse(central.isInitialized());
        assertFalse(NmsWrapperUtil.isServerInitialized());
        assertFalse("the status thread stopped", handler.isNotificationTypeExist(16));
    }
}
