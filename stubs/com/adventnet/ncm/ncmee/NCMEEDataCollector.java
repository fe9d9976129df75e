// Stand-in for the host platform class com.adventnet.ncm.ncmee.NCMEEDataCollector: not the vendor code. Acknowledges NCM sync batches back to the probe.
package com.adventnet.ncm.ncmee;

import com.adventnet.nms.util.NmsLogMgr;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * The acknowledgement goes through the product's communication framework, reached by class name as
 * the host reaches product classes: a framework message made by DataObjectUtil.getDataObject(Object)
 * from HashMap{OperationType=14, SYNC_ID=id}, queued for the probe with
 * SPPNOCHandler.getInstance().sendDataToPeer(probe, message, 2600).
 */
public class NCMEEDataCollector {

    private static final String FW = "com.me.opmanager.extranet.remote.communication.fw.";
    private static final NCMEEDataCollector INSTANCE = new NCMEEDataCollector();

    public static NCMEEDataCollector getInstance() {
        return INSTANCE;
    }

    /** Queues the acknowledgement for the probe; an unknown probe (no session) is logged. */
    public void sendSyncIDBackToProbe(String probeName, long syncId) throws Exception {
        HashMap<String, Object> ack = new HashMap<String, Object>();
        ack.put("OperationType", Integer.valueOf(14));
        ack.put("SYNC_ID", Long.valueOf(syncId));
        try {
            Class<?> dataObject = Class.forName(FW + "DataObject");
            Object message = Class.forName(FW + "DataObjectUtil").getMethod("getDataObject", Object.class).invoke(null, ack);
            Class<?> handler = Class.forName(FW + "noc.SPPNOCHandler");
            Object instance = handler.getMethod("getInstance").invoke(null);
            Object sent = handler.getMethod("sendDataToPeer", String.class, dataObject, int.class)
                    .invoke(instance, probeName, message, Integer.valueOf(2600));
            if (!Boolean.TRUE.equals(sent)) {
                NmsLogMgr.MISCERR.log("NCM sync id " + syncId + " not queued for probe " + probeName, 2);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
