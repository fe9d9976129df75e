// Stand-in for the host platform class com.adventnet.ncm.api.NCMPushNotificationUtil: not the vendor code. Pushes NCM grid refreshes to the open web clients.
package com.adventnet.ncm.api;

import com.adventnet.nms.util.NmsLogMgr;
import com.manageengine.server.pns.PNSProvider;

import org.json.JSONObject;

public class NCMPushNotificationUtil {

    private static final NCMPushNotificationUtil INSTANCE = new NCMPushNotificationUtil();

    public static NCMPushNotificationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Sends {"module":"NCM","operation":op,"gridName":grid,"instant":instant} to every connected web
     * session, telling them to refresh that grid (instant: refresh now rather than at the next poll).
     */
    public void crudAlertInstantlyNCMGrid(String operation, String gridName, boolean instant) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("module", "NCM");
            msg.put("operation", operation);
            msg.put("gridName", gridName);
            msg.put("instant", instant);
            PNSProvider.sendToAllConnectedSessions(msg.toString());
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("NCM grid refresh not pushed: " + gridName, e);
        }
    }
}
