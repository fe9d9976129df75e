package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.di.TopoSyncListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * The probe's topology sync (type 1): sends the probe's topology changes to Central and applies Central's changes.
 * Registered for type 1 by RegionalServerBE (the registration goes with the session or RegionalServerBE).
 */
public class RegionalTopoListener extends TopoSyncListener {

    public RegionalTopoListener() {
        super("No TopoAPI: the probe's topology changes are not sent to the Central Server");
    }

    public void sendData(Element el, String region) {
        el.setAttribute("region", region);
        if (!NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(el), DataTransferID.TOPOLOGY)) {
            DistributedLogManager.DISTERR.fail("Unable to send the topology change " + el.getAttribute("requestID") + " to the Central Server", null);
        }
    }

    /** timeDiff = Central - probe. */
    protected long timeDiff(String region) {
        return -NmsUtil.getTimeDiff();
    }

    /**
     * Every change of the probe's own goes to Central, with this probe as "region"; an added object without webNMS takes
     * this probe's name as webNMS, which names its probe on Central once the object is deleted there.
     */
    public boolean initialCheck(String name, Properties serverProp) {
        if (fromPeer(name)) {
            return false;
        }
        serverProp.setProperty("region", NOCServerCommAPI.getInstance().getRegionID());
        serverProp.setProperty("webNMS", NOCServerCommAPI.getInstance().getRegionID());
        return true;
    }
}
