// Stand-in for the host platform class com.adventnet.ncm.ncmee.NCMEEDataCollector: not the vendor code. Acknowledges NCM sync batches back to the probe.
package com.adventnet.ncm.ncmee;

import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * The acknowledgement goes through the product's communication framework, found as the parent package of
 * the communication API registered as "SPPCommAPI": a framework message made by DataObjectUtil.getDataObject(Object)
 * from HashMap{OperationType=14, SYNC_ID=id}, queued for the probe with
 * SPPNOCHandler.getInstance().sendDataToPeer(probe, message, 2600).
 */
public class NCMEEDataCollector {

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
            String fw = fw();
            Class<?> dataObject = Class.forName(fw + "DataObject");
            Object message = Class.forName(fw + "DataObjectUtil").getMethod("getDataObject", Object.class).invoke(null, ack);
            Class<?> handler = Class.forName(fw + "noc.SPPNOCHandler");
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

    private static String fw() throws ClassNotFoundException {
        Object api = NmsUtil.getAPI("SPPCommAPI");
        if (api == null) {
            throw new ClassNotFoundException("SPPCommAPI is not registered: the communication with the probes is not running");
        }
        String noc = api.getClass().getPackage().getName();
        return noc.substring(0, noc.lastIndexOf('.') + 1);
    }
}
