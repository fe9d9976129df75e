package com.me.opmanager.itomee.oputils.probe;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.itomee.oputils.fw.OpUtilsDataTransferID;

import java.util.Map;

/**
 * OpUtils IP address management data (701), on Central and on the probe: the persistence DataObject received
 * (the object data, or its "DataObject" entry) is written to the database (DataAccess.update).
 */
public class OpUtilsIPAMListener implements ModuleListener {

    private static OpUtilsIPAMListener instance = null;

    public static synchronized OpUtilsIPAMListener getInstance() {
        if (instance == null) {
            instance = new OpUtilsIPAMListener();
        }
        return instance;
    }

    private OpUtilsIPAMListener() {
        try {
            if (1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(OpUtilsDataTransferID.OPUTILS_IPAM, this);
            } else if (2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(OpUtilsDataTransferID.OPUTILS_IPAM, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRequest(DataObject dataObject) {
        Object data = dataObject.getObjectData();
        if (data instanceof Map) {
            data = ((Map) data).get("DataObject");
        }
        if (!(data instanceof com.adventnet.persistence.DataObject)) {
            DistributedLogManager.DISTERR.fail("OpUtils IPAM data of " + dataObject.getRegionID() + " without DataObject dropped", null);
            return;
        }
        try {
            DataAccess.update((com.adventnet.persistence.DataObject) data);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to apply the OpUtils IPAM data of " + dataObject.getRegionID(), e);
        }
    }

    public int getModuleID() {
        return OpUtilsDataTransferID.OPUTILS_IPAM;
    }

    public void shutDown() {
        if (1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(OpUtilsDataTransferID.OPUTILS_IPAM);
        } else if (2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(OpUtilsDataTransferID.OPUTILS_IPAM);
        }
        instance = null;
    }
}
