package com.me.opmanager.extranet.remote.communication.di.noc;

import com.me.opmanager.extranet.remote.communication.di.TopoSyncListener;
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
 * Central's topology sync (type 1): applies the probes' topology changes and sends Central's changes of a probe's
 * objects to that probe.
 */
public class NocTopoListener extends TopoSyncListener {

    /**
     * Singleton; shutDown clears it only while it is still this instance.
     */
    private static NocTopoListener instance = null;

    public static synchronized NocTopoListener getInstance() {
        if (instance == null) {
            instance = new NocTopoListener();
        }
        return instance;
    }

    private NocTopoListener() {
        super("No TopoAPI: Central's topology changes are not sent to the DMSs");
        try {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.TOPOLOGY, this);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to register for the topology data of the DMSs", e);
        }
    }

    public void sendData(Element el, String region) {
        // Changes the caller's element in place; the target probe goes in as "region".
        el.setAttribute("region", region);
        // A failed send is only logged, never retried here.
        if (!SPPNOCHandler.getInstance().sendDataToPeer(region, DataObjectUtil.getDataObject(el), DataTransferID.TOPOLOGY)) {
            DistributedLogManager.DISTERR.fail("Unable to send the topology change " + el.getAttribute("requestID") + " to DMS " + region, null);
        }
    }

    /** timeDiff = Central - probe. */
    protected long timeDiff(String region) {
        return SPPNOCHandler.getInstance().getTimeDiff(region);
    }

    /**
     * A change of Central's own: sent only when the object belongs to a probe (its probe ID, or for an object
     * already deleted the probe named by its webNMS); the probe goes into "region".
     */
    public boolean initialCheck(String name, Properties serverProp) {
        // Names for which fromPeer is true are not sent, so only Central's own changes go to a
        // probe.
        if (fromPeer(name)) {
            return false;
        }
        String region = DistributedNocUtil.getInstance().getRegionName(name);
        String webNMS = serverProp.getProperty("webNMS");
        // The webNMS fallback applies only when no probe ID is found and webNMS names a
        // RegionalServerInfo; any other object gives no region.
        if (region == null && webNMS != null && NmsWrapperUtil.getTopoAPI().getByName(webNMS) instanceof RegionalServerInfo) {
            region = webNMS;
        }
        if (region == null) {
            return false;
        }
        // serverProp is changed in place, so the caller reads the region from it.
        serverProp.setProperty("region", region);
        return true;
    }

    public void shutDown() {
        // Deregistered first, so no new topology data arrives while the base class shuts down.
        SPPNOCHandler.getInstance().deRegister(DataTransferID.TOPOLOGY);
        super.shutDown();
        synchronized (NocTopoListener.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
