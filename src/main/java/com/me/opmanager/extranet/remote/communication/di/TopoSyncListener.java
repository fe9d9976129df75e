package com.me.opmanager.extranet.remote.communication.di;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import org.w3c.dom.Element;

/**
 * What Central's NocTopoListener and the probe's RegionalTopoListener share (type 1): a TopoActionListener and
 * TopoListener of the host TopoAPI from creation to shutDown; the peer's data applied (setRequest, inherited)
 * is not sent back; the peer's times moved to this server's clock by timeDiff.
 */
public abstract class TopoSyncListener extends AbstractTopoNotifier {

    /** Set while this thread applies the peer's topology data. */
    private final ThreadLocal<Boolean> applying = new ThreadLocal<Boolean>();

    /** noTopoAPI is logged when there is no TopoAPI to listen to. */
    protected TopoSyncListener(String noTopoAPI) {
        TopoAPI api = NmsWrapperUtil.getTopoAPI();
        if (api != null) {
            api.addTopoActionListener(this);
            api.addTopoListener(this);
        } else {
            DistributedLogManager.DISTERR.fail(noTopoAPI, null);
        }
    }

    /** To add to a time of the peer's to have it on this server's clock. */
    protected abstract long timeDiff(String region);

    /** True while this thread applies the peer's data or the object is being added for the peer. */
    protected boolean fromPeer(String name) {
        return applying.get() != null || moCache.contains(name);
    }

    public void setRequest(DataObject dataObject) {
        applying.set(Boolean.TRUE);
        try {
            super.setRequest(dataObject);
        } finally {
            applying.remove();
        }
    }

    public int getModuleID() {
        return DataTransferID.TOPOLOGY;
    }

    public void sendDataAtLast(Element el, String region) {
        sendData(el, region);
    }

    /** Adds the peer's object (BulkAdded objects come on other threads, so the name is marked too). */
    public void addObject(ManagedObject mo, String region) {
        moCache.add(mo.getName());
        try {
            NmsWrapperUtil.getTopoAPI().addObject(mo);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to add " + mo.getName() + " of region " + region + " sent by the peer", e);
        } finally {
            moCache.remove(mo.getName());
        }
    }

    public DataObject getData(DataObject dataObject) {
        return dataObject;
    }

    public long getStatusChangeTime(ManagedObject mo, String region) {
        return peerTime(mo, "statusChangeTime") + timeDiff(region);
    }

    public long getStatusUpdateTime(ManagedObject mo, String region) {
        return peerTime(mo, "statusUpdateTime") + timeDiff(region);
    }

    private static long peerTime(ManagedObject mo, String key) {
        try {
            return Long.parseLong(mo.getProperties().getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isStatusPollEnabled(boolean status) {
        return status;
    }

    /** Leaves the TopoAPI. */
    public void shutDown() {
        TopoAPI api = NmsWrapperUtil.getTopoAPI();
        if (api != null) {
            api.removeTopoActionListener(this);
            api.removeTopoListener(this);
        }
    }
}
