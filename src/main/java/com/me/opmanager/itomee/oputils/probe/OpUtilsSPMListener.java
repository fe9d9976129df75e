/*
 * Supplies one lazily created listener, registered with its superclass under the SPM transfer ID,
 * that persists each received data object with DataAccess.update. shutDown clears the shared
 * instance, so a later getInstance builds a new listener.
 */
package com.me.opmanager.itomee.oputils.probe;

import com.adventnet.persistence.DataAccess;
import com.me.opmanager.itomee.PersistenceDataListener;
import com.me.opmanager.itomee.oputils.fw.OpUtilsDataTransferID;

/** OpUtils switch port mapper data (700), on Central and on the probe, written to the database (DataAccess.update). */
public class OpUtilsSPMListener extends PersistenceDataListener {

    private static OpUtilsSPMListener instance = null;

    /**
     * Synchronized so concurrent first calls create only one listener.
     */
    public static synchronized OpUtilsSPMListener getInstance() {
        if (instance == null) {
            instance = new OpUtilsSPMListener();
        }
        return instance;
    }

    private OpUtilsSPMListener() {
        super(OpUtilsDataTransferID.OPUTILS_SPM, false, "OpUtils SPM data");
    }

    protected void write(com.adventnet.persistence.DataObject data) throws Exception {
        DataAccess.update(data);
    }

    public void shutDown() {
        super.shutDown();
        // Cleared after the superclass shutdown so the stopped listener is not handed out again.
        instance = null;
    }
}
