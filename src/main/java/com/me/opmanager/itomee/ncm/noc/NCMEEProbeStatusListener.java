package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.ncm.util.NCMLookupUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.itomee.ncm.common.NCMEEDeviceTemplateListener;
import com.me.opmanager.itomee.ncm.fw.NCMDataTransferID;

import java.util.Map;

/**
 * NCM probe status updates (2604) from the probes: the persistence DataObject received (the object data,
 * or its "DataObject" entry) is written with the NCM persistence service.
 */
public class NCMEEProbeStatusListener implements ModuleListener {

    private static NCMEEProbeStatusListener instance = null;

    public static synchronized NCMEEProbeStatusListener getInstance() {
        if (instance == null) {
            instance = new NCMEEProbeStatusListener();
        }
        return instance;
    }

    private NCMEEProbeStatusListener() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(NCMDataTransferID.NCM_PROBE_STATUS_UPDATE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRequest(DataObject dataObject) {
        Object data = dataObject.getObjectData();
        if (data instanceof Map) {
            data = ((Map) data).get(NCMEEDeviceTemplateListener.DATA_OBJECT_STRING);
        }
        if (!(data instanceof com.adventnet.persistence.DataObject)) {
            DistributedLogManager.DISTERR.fail("NCM probe status of " + dataObject.getRegionID() + " without DataObject dropped", null);
            return;
        }
        try {
            NCMLookupUtil.getInstance().getPersistence().update((com.adventnet.persistence.DataObject) data);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to apply the NCM probe status of " + dataObject.getRegionID(), e);
        }
    }

    public int getModuleID() {
        return NCMDataTransferID.NCM_PROBE_STATUS_UPDATE;
    }

    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(NCMDataTransferID.NCM_PROBE_STATUS_UPDATE);
        instance = null;
    }
}
