package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.nms.poll.PolledData;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.util.Hashtable;

/**
 * Observes the poll units NocPollListener stores for the probes (so it is created after NocPollListener):
 * counts them per probe and logs each one.
 */
public class NocPollUnitObserver {

    private static NocPollUnitObserver instance = null;

    private final Hashtable countPerRegion = new Hashtable();

    public static synchronized NocPollUnitObserver getInstance() {
        if (instance == null) {
            instance = new NocPollUnitObserver();
        }
        return instance;
    }

    private NocPollUnitObserver() {
        NocPollListener.getInstance().setObserver(this);
    }

    synchronized void pollAdded(String region, PolledData pd) {
        String key = String.valueOf(region);
        Integer count = (Integer) countPerRegion.get(key);
        count = count == null ? 1 : count + 1;
        countPerRegion.put(key, count);
        DistributedLogManager.DISTOUT.log("Poll unit " + pd + " of DMS " + region + " added (" + count + " from this DMS)", 4);
    }
}
