package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.me.opmanager.extranet.remote.communication.di.AbstractTopoNotifier;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Central's topology sync (type 1): applies the probes' topology changes (setRequest, inherited) and sends
 * Central's changes of a probe's objects to that probe. Registered with the host TopoAPI as TopoActionListener
 * and TopoListener. Changes made while applying a probe's data are not sent back to it.
 */
public class NocTopoListener extends AbstractTopoNotifier {

    private static NocTopoListener instance = null;

    /** Set while this thread applies a probe's topology data. */
    private final ThreadLocal<Boolean> applying = new ThreadLocal<Boolean>();

    public static synchronized NocTopoListener getInstance() {
        if (instance == null) {
            instance = new NocTopoListener();
        }
        return instance;
    }

    private NocTopoListener() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.TOPOLOGY, this);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to register for the topology data of the DMSs", e);
        }
        TopoAPI api = NmsWrapperUtil.getTopoAPI();
        if (api != null) {
            api.addTopoActionListener(this);
            api.addTopoListener(this);
        } else {
            DistributedLogManager.DISTERR.fail("No TopoAPI: Central's topology changes are not sent to the DMSs", null);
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
        if (!SPPNOCHandler.getInstance().sendDataToPeer(region, DataObjectUtil.getDataObject(el), DataTransferID.TOPOLOGY)) {
            DistributedLogManager.DISTERR.fail("Unable to send the topology change " + el.getAttribute("requestID") + " to DMS " + region, null);
        }
    }

    public void sendDataAtLast(Element el, String region) {
        sendData(el, region);
    }

    /** Adds the probe's object (BulkAdded objects come on other threads, so the name is marked too). */
    public void addObject(ManagedObject mo, String region) {
        moCache.add(mo.getName());
        try {
            NmsWrapperUtil.getTopoAPI().addObject(mo);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to add " + mo.getName() + " of DMS " + region, e);
        } finally {
            moCache.remove(mo.getName());
        }
    }

    public DataObject getData(DataObject dataObject) {
        return dataObject;
    }

    public long getStatusChangeTime(ManagedObject mo, String region) {
        return toCentralTime(mo, "statusChangeTime", region);
    }

    public long getStatusUpdateTime(ManagedObject mo, String region) {
        return toCentralTime(mo, "statusUpdateTime", region);
    }

    /** The probe's time in the object's property key, moved to Central's clock (timeDiff = Central - probe). */
    private static long toCentralTime(ManagedObject mo, String key, String region) {
        long time = 0;
        try {
            time = Long.parseLong(mo.getProperties().getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
        }
        return time + SPPNOCHandler.getInstance().getTimeDiff(region);
    }

    public boolean isStatusPollEnabled(boolean status) {
        return status;
    }

    /**
     * A change of Central's own: sent only when the object belongs to a probe (its probe ID, or for an object
     * already deleted the probe named by its webNMS); the probe goes into "region".
     */
    public boolean initialCheck(String name, Properties serverProp) {
        if (applying.get() != null || moCache.contains(name)) {
            return false;
        }
        String region = DistributedNocUtil.getInstance().getRegionName(name);
        String webNMS = serverProp.getProperty("webnms");
        if (region == null && webNMS != null && NmsWrapperUtil.getTopoAPI().getByName(webNMS) instanceof RegionalServerInfo) {
            region = webNMS;
        }
        if (region == null) {
            return false;
        }
        serverProp.setProperty("region", region);
        return true;
    }

    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.TOPOLOGY);
        TopoAPI api = NmsWrapperUtil.getTopoAPI();
        if (api != null) {
            api.removeTopoActionListener(this);
            api.removeTopoListener(this);
        }
        synchronized (NocTopoListener.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
