/*
 * Stores on Central the polled data the probes send, registered with SPPNOCHandler for
 * POLLED_DATA. setRequest accepts one item or a Collection, converts Properties items to
 * PolledData, adds each to the host PollAPI with its id reset and reports it to the observer
 * NocPollUnitObserver installed, if any. Items are handled one by one, so a bad item is logged and
 * the rest are still added.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

/**
 * The probes' polled data (type 11), object data: one poll or a Collection of them, each a PolledData or
 * Properties with its fields (name, agent, oid, parentObj, protocol, active (default true), timeVal (default now)).
 * Each is stored with the host PollAPI under a Central poll id and reported to the NocPollUnitObserver.
 */
public class NocPollListener implements ModuleListener {

    private static NocPollListener instance = null;

    /**
     * Installed by NocPollUnitObserver when it is created; until then polls are stored without
     * being reported.
     */
    private NocPollUnitObserver observer = null;

    public static synchronized NocPollListener getInstance() {
        if (instance == null) {
            instance = new NocPollListener();
        }
        return instance;
    }

    private NocPollListener() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.POLLED_DATA, this);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to register for the polled data of the DMSs", e);
        }
    }

    void setObserver(NocPollUnitObserver observer) {
        this.observer = observer;
    }

    public void setRequest(DataObject dataObject) {
        Object data = dataObject.getObjectData();
        // A single object, even null, is wrapped as a one-item list; a null item then fails the
        // type test below and is logged as dropped.
        Collection items = data instanceof Collection ? (Collection) data : Collections.singletonList(data);
        PollAPI api = (PollAPI) NmsWrapperUtil.getAPI("PollAPI");
        for (Object item : items) {
            if (!(item instanceof PolledData) && !(item instanceof Properties)) {
                DistributedLogManager.DISTERR.fail("Polled data of " + dataObject.getRegionID() + " dropped: " + item, null);
                continue;
            }
            try {
                PolledData pd = item instanceof PolledData ? (PolledData) item : toPolledData((Properties) item);
                // The id the item carried from the probe is cleared to 0 before addPoll, so that
                // id is not kept on Central.
                pd.setId(0);
                api.addPoll(pd);
                if (observer != null) {
                    observer.pollAdded(dataObject.getRegionID(), pd);
                }
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Unable to add the polled data " + item + " of " + dataObject.getRegionID(), e);
            }
        }
    }

    private static PolledData toPolledData(Properties p) {
        PolledData pd = new PolledData();
        pd.setName(p.getProperty("name"));
        pd.setAgent(p.getProperty("agent"));
        pd.setOid(p.getProperty("oid"));
        pd.setParentObj(p.getProperty("parentObj"));
        pd.setProtocol(p.getProperty("protocol"));
        // Only the exact text false turns polling off; a missing value or e.g. FALSE leaves it
        // active.
        pd.setActive(!"false".equals(p.getProperty("active")));
        String timeVal = p.getProperty("timeVal");
        // A missing timeVal means now; a non-numeric one throws NumberFormatException, caught in
        // setRequest so only that item is dropped.
        pd.setTimeVal(timeVal == null ? System.currentTimeMillis() : Long.parseLong(timeVal.trim()));
        return pd;
    }

    public int getModuleID() {
        return DataTransferID.POLLED_DATA;
    }

    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.POLLED_DATA);
        instance = null;
    }
}
