/*
 * On a probe, takes Central's PPM download request, whose object data must be Properties, and
 * passes it to the download manager singleton; any other data is logged and dropped. getModuleID
 * returns the fixed PPM download request ID, and shutDown has nothing to release.
 */
package com.me.opmanager.itomee.fw.sum.pdm.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.ModuleRegistrationID;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.itomee.fw.sum.SmartUpdateLogger;

import java.util.Properties;
import java.util.logging.Level;

/**
 * Central's PPM download request (230, CentralPPMDownloadManager): starts the download of the PPM it names.
 */
public class RegionalPPMDownloadListener implements ModuleListener {

    public void setRequest(DataObject dataObject) {
        Object data = dataObject.getObjectData();
        if (!(data instanceof Properties)) {
            DistributedLogManager.DISTERR.fail("PPM download request without PPM details dropped", null);
            return;
        }
        SmartUpdateLogger.getLogger().log(Level.INFO, "PPM download request received from Central: {0}", data);
        RegionalPPMDownloadManager manager = RegionalPPMDownloadManager.getInstance();
        // init runs before startDownload so that the download uses these request details.
        manager.init((Properties) data);
        manager.startDownload();
    }

    public int getModuleID() {
        return ModuleRegistrationID.PPM_DOWNLOAD_REQUEST;
    }

    public void shutDown() {
    }
}
