// Stand-in for the host platform class com.adventnet.ncm.ncmee.NCMEEDataCollector: not the vendor code. Acknowledges NCM sync batches back to the probe.
package com.adventnet.ncm.ncmee;

import com.adventnet.me.opmanager.server.util.GetModuleListener;

import java.util.HashMap;

/** The acknowledgement HashMap{OperationType=14, SYNC_ID=id} goes to the probe as notification 2600 through GetModuleListener. */
public class NCMEEDataCollector {

    private static final NCMEEDataCollector INSTANCE = new NCMEEDataCollector();

    public static NCMEEDataCollector getInstance() {
        return INSTANCE;
    }

    /** Queues the acknowledgement for the probe; throws when it cannot be queued (no communication, unknown probe). */
    public void sendSyncIDBackToProbe(String probeName, long syncId) throws Exception {
        HashMap<String, Object> ack = new HashMap<String, Object>();
        ack.put("OperationType", Integer.valueOf(14));
        ack.put("SYNC_ID", Long.valueOf(syncId));
        GetModuleListener.getInstance().sendObject("syncAck", ack, 2600, probeName);
    }
}
