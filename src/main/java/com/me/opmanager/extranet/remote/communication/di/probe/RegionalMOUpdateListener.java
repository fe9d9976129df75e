package com.me.opmanager.extranet.remote.communication.di.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.ModuleRegistrationID;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;

import java.util.Properties;

/**
 * Central's MO update of this probe (450, "modifyMO", RegionalServerHandler.doAndNotifyMOChange): the probe
 * details it sends are applied to the probe's Region MO by the same method (on a probe it only updates the MO).
 */
public class RegionalMOUpdateListener implements ModuleListener {

    public void setRequest(DataObject dataObject) {
        Object data = dataObject.getObjectData();
        if (!(data instanceof Properties)) {
            DistributedLogManager.DISTERR.fail("MO update without probe details dropped", null);
            return;
        }
        try {
            RegionalServerHandler.getInstance().doAndNotifyMOChange((Properties) data);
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
