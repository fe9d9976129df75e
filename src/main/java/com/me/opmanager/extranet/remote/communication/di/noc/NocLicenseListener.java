/*
 * Answers a probe's licence check on Central. The single instance registers with SPPNOCHandler for
 * LICENSE_CHECK; each check makes LicenseQueryUtil record the licence file for the sending probe
 * and then check and update that probe's licence. shutDown deregisters and clears the instance, so
 * a later getInstance registers anew.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

/**
 * A probe's licence check (type 201): LicenseQueryUtil queues Central's licence file for that probe
 * (as DOWNLOAD_REQUEST, 13).
 */
public class NocLicenseListener implements ModuleListener {

    /**
     * File name given to LicenseQueryUtil as the licence to send to the probe.
     */
    private static final String LICENSE_FILE = "AdventNetLicense.xml";

    private static NocLicenseListener instance = null;

    public static synchronized NocLicenseListener getInstance() {
        if (instance == null) {
            instance = new NocLicenseListener();
        }
        return instance;
    }

    private NocLicenseListener() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.LICENSE_CHECK, this);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to register for the licence checks of the DMSs", e);
        }
    }

    public void setRequest(DataObject dataObject) {
        String regionID = dataObject.getRegionID();
        // The probe is identified only by the sender's region; without one there is no target, so
        // the check is logged and dropped.
        if (regionID == null) {
            DistributedLogManager.DISTERR.fail("Licence check without DMS name dropped", null);
            return;
        }
        LicenseQueryUtil.getInstance().updateLicenseToBeSendToProbe(regionID, LICENSE_FILE);
        LicenseQueryUtil.getInstance().checkAndUpdateLicenseToProbe(regionID);
    }

    public int getModuleID() {
        return DataTransferID.LICENSE_CHECK;
    }

    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.LICENSE_CHECK);
        instance = null;
    }
}
