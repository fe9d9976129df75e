package com.me.opmanager.extranet.remote.communication.di.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.ModuleRegistrationID;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;

import java.util.Properties;

/**
 * Central's MO update of this probe (450, "modifyMO", sent by RegionalServerHandler.updateProbeNATSettings): the
 * probe applies the same settings with the same method (on a probe it sends nothing back): display name, NAT
 * details of its Region MO and the contact of its customer.
 */
public class RegionalMOUpdateListener implements ModuleListener {

    public void setRequest(DataObject dataObject) {
        Object data = dataObject.getObjectData();
        if (!(data instanceof Properties)) {
            DistributedLogManager.DISTERR.fail("MO update without probe details dropped", null);
            return;
        }
        try {
            RegionalServerHandler.getInstance().updateProbeNATSettings((Properties) data);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to apply the MO update " + data, e);
        }
    }

    public int getModuleID() {
        return ModuleRegistrationID.MO_UPDATE;
    }

    public void shutDown() {
    }
}
