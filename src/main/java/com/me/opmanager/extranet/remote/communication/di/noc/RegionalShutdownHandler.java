/*
 * Records on Central that a probe's server has shut down. The single instance registers with
 * SPPNOCHandler for REGIONAL_SHUTDOWN; setRequest collects the notice's properties from object or
 * XML data, picks the probe name, marks that server SHUTDOWN in DistributedNocUtil's cache and
 * then sets the probe's topology status from whether DistributedNocUtil still reports it up.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * A probe's shutdown notice (type 9): its server (serverMode PRIMARY, the default, or STANDBY) is marked
 * SHUTDOWN in DistributedNocUtil's status cache, and the probe's resulting status is stored in its MO. The probe is
 * the sender's region, or the name / regionID given in the element's attributes (root or first child) or in
 * Properties object data.
 */
public class RegionalShutdownHandler implements ModuleListener {

    private static RegionalShutdownHandler instance = null;

    public static synchronized RegionalShutdownHandler getInstance() {
        if (instance == null) {
            instance = new RegionalShutdownHandler();
        }
        return instance;
    }

    private RegionalShutdownHandler() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.REGIONAL_SHUTDOWN, this);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to register for the shutdown of the DMSs", e);
        }
    }

    public void setRequest(DataObject dataObject) {
        Properties p = new Properties();
        // With data type 0 the object data is used only if it is Properties; otherwise the root's
        // attributes are merged and then the first child's, the child's winning on a shared key.
        if (dataObject.getDataType() == 0) {
            Object o = dataObject.getObjectData();
            if (o instanceof Properties) {
                p = (Properties) o;
            }
        } else {
            Element root = dataObject.getElementData();
            Element child = root == null ? null : XmlParseUtil.getFirstChild(root);
            if (root != null) {
                p.putAll(XmlParseUtil.getProperties(root));
            }
            if (child != null) {
                p.putAll(XmlParseUtil.getProperties(child));
            }
        }
        // name wins over regionID, which wins over the sender's region: a notice holding only
        // regionID=P1 from region R names P1.
        String name = p.getProperty("name", p.getProperty("regionID", dataObject.getRegionID()));
        if (name == null || name.equals("")) {
            DistributedLogManager.DISTERR.fail("Shutdown notice without DMS name dropped: " + p, null);
            return;
        }
        // A notice without serverMode is taken as coming from the primary server.
        String serverMode = p.getProperty("serverMode", "PRIMARY");
        DistributedNocUtil util = DistributedNocUtil.getInstance();
        util.updateCache(1, name, "SHUTDOWN", serverMode);
        // The cache update must come first so that isProbeUp includes this shutdown; status 5 is
        // stored while isProbeUp still reports the probe up, otherwise 1.
        NmsWrapperUtil.getTopoAPI().updateStatus(name, util.isProbeUp(name) ? 5 : 1); // where updateProbeCache reads it
        DistributedLogManager.DISTOUT.log("DMS " + name + " (" + serverMode + ") has shut down", 1);
    }

    public int getModuleID() {
        return DataTransferID.REGIONAL_SHUTDOWN;
    }

    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.REGIONAL_SHUTDOWN);
        instance = null;
    }
}
