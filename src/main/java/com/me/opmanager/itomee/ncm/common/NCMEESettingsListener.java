package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ncm.util.NCMLookupUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.itomee.PersistenceDataListener;
import com.me.opmanager.itomee.ncm.fw.NCMDataTransferID;

import java.util.Enumeration;

/**
 * NCM settings data (2602), on Central and on the probe, written with the NCM persistence service.
 * distributeData (Central) sends data to every probe but the one it came from.
 */
public class NCMEESettingsListener extends PersistenceDataListener {

    private static NCMEESettingsListener instance = null;

    public static synchronized NCMEESettingsListener getInstance() {
        if (instance == null) {
            instance = new NCMEESettingsListener();
        }
        return instance;
    }

    private NCMEESettingsListener() {
        super(NCMDataTransferID.NCM_SETTINGS_DATA_TOPROBES, false, "NCM settings data");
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

    protected void write(com.adventnet.persistence.DataObject data) throws Exception {
        NCMLookupUtil.getInstance().getPersistence().update(data);
    }

    public void shutDown() {
        super.shutDown();
        instance = null;
    }
}
