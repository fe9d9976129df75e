package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.itomee.ncm.fw.NCMDataTransferID;

import java.util.Map;

/**
 * NCM integration data (2609), on Central and on the probe: the persistence DataObject received (the object data,
 * or its "DataObject" entry) is written with the NCM persistence service.
 */
public class NCMEEIntegrationsListener implements ModuleListener {

    private static NCMEEIntegrationsListener instance = null;

    public static synchronized NCMEEIntegrationsListener getInstance() {
        if (instance == null) {
            instance = new NCMEEIntegrationsListener();
        }
        return instance;
    }

    private NCMEEIntegrationsListener() {
        try {
            if (1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(NCMDataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION, this);
            } else if (2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(NCMDataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION, this);
            }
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
            DistributedLogManager.DISTERR.fail("NCM integration data of " + dataObject.getRegionID() + " without DataObject dropped", null);
            return;
        }
        try {
            NCMLookupUtil.getInstance().getPersistence().update((com.adventnet.persistence.DataObject) data);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to apply the NCM integration data of " + dataObject.getRegionID(), e);
        }
    }

    public int getModuleID() {
        return NCMDataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION;
    }

    public void shutDown() {
        if (1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(NCMDataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION);
        } else if (2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(NCMDataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION);
        }
        instance = null;
    }
}
