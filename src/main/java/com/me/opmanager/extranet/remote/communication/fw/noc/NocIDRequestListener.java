/*
 * Handles ID requests that reach Central through the listener registration rather than as an
 * on-demand reply. The singleton registers itself with SPPNOCHandler when created. setRequest
 * checks that the first child of the element carries warmStart, has SPPNOCHandler build the reply
 * and queues it for the probe's next poll. shutDown deregisters and clears the instance.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import org.w3c.dom.Element;

/**
 * ID requests (type 0) that reach Central through the listeners instead of the on-demand reply:
 * the reply is queued for the probe's next poll. Data that is not an ID request is dropped.
 */
public class NocIDRequestListener implements ModuleListener {

    private static NocIDRequestListener instance = null;

    public static synchronized NocIDRequestListener getInstance() {
        if (instance == null) {
            instance = new NocIDRequestListener();
        }
        return instance;
    }

    private NocIDRequestListener() {
        try {
            // A failed registration is only printed; the instance is still returned but receives
            // no data.
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.ID_REQUEST, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRequest(DataObject dataObject) {
        // Object data is not parsed: it yields no element and is dropped below.
        Element root = dataObject.getDataType() == 0 ? null : dataObject.getElementData();
        Element request = root == null ? null : XmlParseUtil.getFirstChild(root);
        String warmStart = request == null ? "" : request.getAttribute("warmStart");
        // getAttribute gives "" when warmStart is missing, so only "true" or "false" are accepted.
        if (!warmStart.equals("true") && !warmStart.equals("false")) {
            DistributedLogManager.DISTERR.fail("Data of type 0 from DMS " + dataObject.getRegionID() + " is not an ID request; dropped", null);
            return;
        }
        String regionID = dataObject.getRegionID();
        // When the DataObject carries no region, the request's own regionID attribute names the
        // probe.
        if (regionID == null || regionID.equals("")) {
            regionID = request.getAttribute("regionID");
        }
        DataObject reply = SPPNOCHandler.getInstance().processRegionIdRequest(request);
        // A failed send is only logged; the reply is not retried.
        if (!SPPNOCHandler.getInstance().sendDataToPeer(regionID, reply, DataTransferID.ID_REQUEST)) {
            DistributedLogManager.DISTERR.fail("Unable to send the ID reply to DMS " + regionID, null);
        }
    }

    public int getModuleID() {
        return DataTransferID.ID_REQUEST;
    }

    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.ID_REQUEST);
        // Clearing the instance makes the next getInstance create and register a new listener.
        instance = null;
    }
}
