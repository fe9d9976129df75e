/*
 * Lazily creates a single listener for NCM probe status data. It passes centralOnly true, so it
 * registers with Central's handler whatever the server role, and writes each DataObject through
 * the NCM persistence update. shutDown deregisters and clears the instance so that getInstance can
 * register afresh.
 */
package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.ncm.util.NCMLookupUtil;
import com.me.opmanager.itomee.PersistenceDataListener;
import com.me.opmanager.itomee.ncm.fw.NCMDataTransferID;

/** NCM probe status updates (2604) from the probes (Central only), written with the NCM persistence service. */
public class NCMEEProbeStatusListener extends PersistenceDataListener {

    private static NCMEEProbeStatusListener instance = null;

    public static synchronized NCMEEProbeStatusListener getInstance() {
        if (instance == null) {
            instance = new NCMEEProbeStatusListener();
        }
        return instance;
    }

    private NCMEEProbeStatusListener() {
        super(NCMDataTransferID.NCM_PROBE_STATUS_UPDATE, true, "NCM probe status");
    }

    protected void write(com.adventnet.persistence.DataObject data) throws Exception {
        NCMLookupUtil.getInstance().getPersistence().update(data);
    }

    public void shutDown() {
        super.shutDown();
        instance = null;
    }
}
