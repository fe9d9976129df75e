/*
 * Receives one notification type and hands its persistence DataObject to the subclass's write. The
 * constructor registers the instance with Central's handler when it is Central-only or the server
 * role is 1, and otherwise with the probe API when the role is 2. shutDown reads the role again to
 * choose where to deregister. setRequest takes a Map's "DataObject" entry, drops any other
 * payload, and logs write failures rather than passing them to the caller.
 */
package com.me.opmanager.itomee;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.util.Map;

/**
 * A listener of one notification type that writes the persistence DataObject received (the object data, or its
 * "DataObject" entry). Registered on Central (SPPNOCHandler) and, unless Central-only, on the probe (NOCServerCommAPI).
 */
public abstract class PersistenceDataListener implements ModuleListener {

    private final int moduleID;
    private final boolean centralOnly;
    private final String what;

    /** what names the data in the log ("NCM reports data"). */
    protected PersistenceDataListener(int moduleID, boolean centralOnly, String what) {
        this.moduleID = moduleID;
        this.centralOnly = centralOnly;
        this.what = what;
        // With centralOnly false and a role other than 1 or 2, nothing is registered. A
        // registration failure is only logged, so the object is still built.
        try {
            if (centralOnly || 1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(moduleID, this);
            } else if (2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(moduleID, this);
            }
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to register for the " + what, e);
        }
    }

    /** Writes the data received. */
    protected abstract void write(com.adventnet.persistence.DataObject data) throws Exception;

    public void setRequest(DataObject dataObject) {
        Object data = dataObject.getObjectData();
        // From a Map only the "DataObject" entry is used; when that entry is missing the result is
        // null and the check below drops it.
        if (data instanceof Map) {
            data = ((Map) data).get("DataObject");
        }
        if (!(data instanceof com.adventnet.persistence.DataObject)) {
            DistributedLogManager.DISTERR.fail(what + " of " + dataObject.getRegionID() + " without DataObject dropped", null);
            return;
        }
        try {
            write((com.adventnet.persistence.DataObject) data);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to apply the " + what + " of " + dataObject.getRegionID(), e);
        }
    }

    public int getModuleID() {
        return moduleID;
    }

    /** Deregisters; subclasses also forget their instance. */
    public void shutDown() {
        if (centralOnly || 1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(moduleID);
        } else if (2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(moduleID);
        }
    }
}
