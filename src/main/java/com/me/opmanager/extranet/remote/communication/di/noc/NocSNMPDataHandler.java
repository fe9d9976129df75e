package com.me.opmanager.extranet.remote.communication.di.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

/**
 * Receiver of the SNMP data the probes send for Central's MIB browser (MIBBROWSER, type 15, the only SNMP
 * notification type): nothing on Central asks for it in this code base, so each reply is logged with its probe.
 */
public class NocSNMPDataHandler implements ModuleListener {

    private static NocSNMPDataHandler instance = null;

    public static synchronized NocSNMPDataHandler getInstance() {
        if (instance == null) {
            instance = new NocSNMPDataHandler();
        }
        return instance;
    }

    private NocSNMPDataHandler() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.MIBBROWSER, this);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to register for the SNMP data of the DMSs", e);
        }
    }

    public void setRequest(DataObject dataObject) {
        Object data = dataObject.getDataType() == 0 ? dataObject.getObjectData() : dataObject.getElementData();
        DistributedLogManager.DISTOUT.log("SNMP data of DMS " + dataObject.getRegionID() + ": " + data, 3);
    }

    public int getModuleID() {
        return DataTransferID.MIBBROWSER;
    }

    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.MIBBROWSER);
        instance = null;
    }
}
