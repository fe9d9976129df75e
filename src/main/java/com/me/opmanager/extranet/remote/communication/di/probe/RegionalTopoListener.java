package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.di.AbstractTopoNotifier;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * The probe's topology sync (type 1): sends the probe's topology changes to Central and applies Central's changes
 * (setRequest, inherited). A TopoActionListener and TopoListener of the host TopoAPI from its creation; registered
 * for type 1 by RegionalServerBE. Changes made while applying Central's data are not sent back.
 */
public class RegionalTopoListener extends AbstractTopoNotifier {

    /** Set while this thread applies Central's topology data. */
    private final ThreadLocal<Boolean> applying = new ThreadLocal<Boolean>();

    public RegionalTopoListener() {
        TopoAPI api = NmsWrapperUtil.getTopoAPI();
        if (api != null) {
            api.addTopoActionListener(this);
            api.addTopoListener(this);
        } else {
            DistributedLogManager.DISTERR.fail("No TopoAPI: the probe's topology changes are not sent to the Central Server", null);
        }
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

    public void sendData(Element el, String region) {
        el.setAttribute("region", region);
        if (!NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(el), DataTransferID.TOPOLOGY)) {
            DistributedLogManager.DISTERR.fail("Unable to send the topology change " + el.getAttribute("requestID") + " to the Central Server", null);
        }
    }

    public void sendDataAtLast(Element el, String region) {
        sendData(el, region);
    }

    /** Adds Central's object (BulkAdded objects come on other threads, so the name is marked too). */
    public void addObject(ManagedObject mo, String region) {
        moCache.add(mo.getName());
        try {
            NmsWrapperUtil.getTopoAPI().addObject(mo);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to add " + mo.getName() + " sent by the Central Server", e);
        } finally {
            moCache.remove(mo.getName());
        }
    }

    public DataObject getData(DataObject dataObject) {
        return dataObject;
    }

    public long getStatusChangeTime(ManagedObject mo, String region) {
        return toProbeTime(mo, "statusChangeTime");
    }

    public long getStatusUpdateTime(ManagedObject mo, String region) {
        return toProbeTime(mo, "statusUpdateTime");
    }

    /** Central's time in the object's property key, moved to the probe's clock (timeDiff = Central - probe). */
    private static long toProbeTime(ManagedObject mo, String key) {
        long time = 0;
        try {
            time = Long.parseLong(mo.getProperties().getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
        }
        return time - NmsUtil.getTimeDiff();
    }

    public boolean isStatusPollEnabled(boolean status) {
        return status;
    }

    /** Every change of the probe's own goes to Central, with this probe as "region". */
    public boolean initialCheck(String name, Properties serverProp) {
        if (applying.get() != null || moCache.contains(name)) {
            return false;
        }
        serverProp.setProperty("region", NOCServerCommAPI.getInstance().getRegionID());
        return true;
    }

    /** Leaves the TopoAPI (the registration for type 1 goes with the session or RegionalServerBE). */
    public void shutDown() {
        TopoAPI api = NmsWrapperUtil.getTopoAPI();
        if (api != null) {
            api.removeTopoActionListener(this);
            api.removeTopoListener(this);
        }
    }
}
