/*
 * Lazily creates a single listener for NCM reports data, registered on Central or the probe
 * according to the server role. It writes each DataObject through the NCM persistence update.
 * shutDown deregisters and clears the instance so that the next getInstance registers a new one.
 */
package com.me.opmanager.itomee.ncm.probe;

import com.adventnet.ncm.util.NCMLookupUtil;
import com.me.opmanager.itomee.PersistenceDataListener;
import com.me.opmanager.itomee.ncm.fw.NCMDataTransferID;

/** NCM reports data (2606), on Central and on the probe, written with the NCM persistence service. */
public class NCMEEReportsListener extends PersistenceDataListener {

    private static NCMEEReportsListener instance = null;

    public static synchronized NCMEEReportsListener getInstance() {
        if (instance == null) {
            instance = new NCMEEReportsListener();
        }
        return instance;
    }

    private NCMEEReportsListener() {
        super(NCMDataTransferID.NCM_REPORTS_DATA_DISTRIBUTION, false, "NCM reports data");
    }

    protected void write(com.adventnet.persistence.DataObject data) throws Exception {
        NCMLookupUtil.getInstance().getPersistence().update(data);
    }

    public void shutDown() {
        super.shutDown();
        instance = null;
    }
}
