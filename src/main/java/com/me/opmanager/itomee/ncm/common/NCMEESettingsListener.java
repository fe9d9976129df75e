package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.itomee.ncm.fw.NCMDataTransferID;

import java.util.Enumeration;
import java.util.Map;

/**
 * NCM settings data (2602), on Central and on the probe: the persistence DataObject received (the object data,
 * or its "DataObject" entry) is written with the NCM persistence service.
 * distributeData (Central) sends data to every probe but the one it came from.
 */
public class NCMEESettingsListener implements ModuleListener {

    private static NCMEESettingsListener instance = null;

    public static synchronized NCMEESettingsListener getInstance() {
        if (instance == null) {
            instance = new NCMEESettingsListener();
        }
        return instance;
    }

    private NCMEESettingsListener() {
        try {
            if (1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(NCMDataTransferID.NCM_SETTINGS_DATA_TOPROBES, this);
            } else if (2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(NCMDataTransferID.NCM_SETTINGS_DATA_TOPROBES, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Queues the data, as notificationType, for every registered probe except regionID (the sender). */
    public static void distributeData(DataObject dataObject, String regionID, int notificationType) {
        Enumeration probes = RegionalServerHandler.getInstance().getRegionalServerInfo().keys();
        while (probes.hasMoreElements()) {
            String probe = (String) probes.nextElement();
            if (!probe.equals(regionID) && !SPPNOCHandler.getInstance().sendDataToPeer(probe, dataObject, notificationType)) {
                DistributedLogManager.DISTERR.fail("Unable to send NCM data " + notificationType + " to DMS " + probe, null);
            }
        }
    }

    public void setRequest(DataObject dataObject) {
        Object data = dataObject.getObjectData();
        if (data instanceof Map) {
            data = ((Map) data).get(NCMEEDeviceTemplateListener.DATA_OBJECT_STRING);
        }
        if (!(data instanceof com.adventnet.persistence.DataObject)) {
            DistributedLogManager.DISTERR.fail("NCM settings data of " + dataObject.getRegionID() + " without DataObject dropped", null);
            return;
        }
        try {
            NCMLookupUtil.getInstance().getPersistence().update((com.adventnet.persistence.DataObject) data);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to apply the NCM settings data of " + dataObject.getRegionID(), e);
        }
    }

    public int getModuleID() {
        return NCMDataTransferID.NCM_SETTINGS_DATA_TOPROBES;
    }

    public void shutDown() {
        if (1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(NCMDataTransferID.NCM_SETTINGS_DATA_TOPROBES);
        } else if (2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(NCMDataTransferID.NCM_SETTINGS_DATA_TOPROBES);
        }
        instance = null;
    }
}
