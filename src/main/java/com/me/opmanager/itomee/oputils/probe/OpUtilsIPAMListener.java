/*
 * Lazily creates a single listener for OpUtils IPAM data, registered on Central or the probe
 * according to the server role. It writes each DataObject straight to the database with
 * DataAccess.update. shutDown deregisters and clears the instance so that getInstance can register
 * afresh.
 */
package com.me.opmanager.itomee.oputils.probe;

import com.adventnet.persistence.DataAccess;
import com.me.opmanager.itomee.PersistenceDataListener;
import com.me.opmanager.itomee.oputils.fw.OpUtilsDataTransferID;

/** OpUtils IP address management data (701), on Central and on the probe, written to the database (DataAccess.update). */
public class OpUtilsIPAMListener extends PersistenceDataListener {

    private static OpUtilsIPAMListener instance = null;

    public static synchronized OpUtilsIPAMListener getInstance() {
        if (instance == null) {
            instance = new OpUtilsIPAMListener();
        }
        return instance;
    }

    private OpUtilsIPAMListener() {
        super(OpUtilsDataTransferID.OPUTILS_IPAM, false, "OpUtils IPAM data");
    }

    protected void write(com.adventnet.persistence.DataObject data) throws Exception {
        DataAccess.update(data);
    }

    public void shutDown() {
        super.shutDown();
        instance = null;
    }
}
