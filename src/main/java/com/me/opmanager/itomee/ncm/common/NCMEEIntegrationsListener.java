/*
 * Lazily creates a single listener whose construction registers it for NCM integration data on
 * Central or the probe. It writes each DataObject it receives through the NCM persistence update.
 * shutDown deregisters and clears the instance, so the next getInstance builds and registers a new
 * one.
 */
package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ncm.util.NCMLookupUtil;
import com.me.opmanager.itomee.PersistenceDataListener;
import com.me.opmanager.itomee.ncm.fw.NCMDataTransferID;

/** NCM integration data (2609), on Central and on the probe, written with the NCM persistence service. */
public class NCMEEIntegrationsListener extends PersistenceDataListener {

    private static NCMEEIntegrationsListener instance = null;

    public static synchronized NCMEEIntegrationsListener getInstance() {
        if (instance == null) {
            instance = new NCMEEIntegrationsListener();
        }
        return instance;
    }

    private NCMEEIntegrationsListener() {
        super(NCMDataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION, false, "NCM integration data");
    }

    protected void write(com.adventnet.persistence.DataObject data) throws Exception {
        NCMLookupUtil.getInstance().getPersistence().update(data);
    }

    public void shutDown() {
        super.shutDown();
        instance = null;
    }
}
