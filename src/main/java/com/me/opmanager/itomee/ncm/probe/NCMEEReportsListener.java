package com.me.opmanager.itomee.ncm.probe;

import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.itomee.ncm.common.NCMEEDeviceTemplateListener;
import com.me.opmanager.itomee.ncm.fw.NCMDataTransferID;

import java.util.Map;

/**
 * NCM reports data (2606), on Central and on the probe: the persistence DataObject received (the object data,
 * or its "DataObject" entry) is written with the NCM persistence service.
 */
public class NCMEEReportsListener implements ModuleListener {

    private static NCMEEReportsListener instance = null;

    public static synchronized NCMEEReportsListener getInstance() {
        if (instance == null) {
            instance = new NCMEEReportsListener();
        }
        return instance;
    }

    private NCMEEReportsListener() {
        try {
            if (1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(NCMDataTransferID.NCM_REPORTS_DATA_DISTRIBUTION, this);
            } else if (2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(NCMDataTransferID.NCM_REPORTS_DATA_DISTRIBUTION, this);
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
            DistributedLogManager.DISTERR.fail("NCM reports data of " + dataObject.getRegionID() + " without DataObject dropped", null);
            return;
        }
        try {
            NCMLookupUtil.getInstance().getPersistence().update((com.adventnet.persistence.DataObject) data);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to apply the NCM reports data of " + dataObject.getRegionID(), e);
        }
    }

    public int getModuleID() {
        return NCMDataTransferID.NCM_REPORTS_DATA_DISTRIBUTION;
    }

    public void shutDown() {
        if (1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(NCMDataTransferID.NCM_REPORTS_DATA_DISTRIBUTION);
        } else if (2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(NCMDataTransferID.NCM_REPORTS_DATA_DISTRIBUTION);
        }
        instance = null;
    }
}
