package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.w3c.dom.Element;

/**
 * Probe status data (type 16), handled in order on its own thread, stopped by shutDown.
 * Payload: element attributes (on the root or its first child) or Properties with
 * name (default: the sender's region), status (int), state (FailOverDetails status, e.g. ACTIVE, SHUTDOWN)
 * and serverMode (PRIMARY or STANDBY, default PRIMARY). With a state the probe's entry in
 * DistributedNocUtil's status cache takes the status (changeStatus) and, when a state is given, the server's state (updateCache);
 * the status is stored in the probe's MO.
 */
public class ProbeStatusHandler implements ModuleListener, Runnable {

    private static ProbeStatusHandler instance = null;

    private final LinkedBlockingQueue<DataObject> queue = new LinkedBlockingQueue<DataObject>();
    private final Thread worker;
    private volatile boolean running = true;

    public static synchronized ProbeStatusHandler getInstance() {
        if (instance == null) {
            instance = new ProbeStatusHandler();
        }
        return instance;
    }

    private ProbeStatusHandler() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.PROBE_STATUS, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        worker = new Thread(this, "ProbeStatusHandler");
        worker.setDaemon(true);
        worker.start();
    }

    public void setRequest(DataObject dataObject) {
        if (running && dataObject != null) {
            queue.offer(dataObject);
        }
    }

    public void run() {
        while (running) {
            try {
                process(queue.take());
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Error while processing the probe status", e);
            }
        }
    }

    private void process(DataObject dataObject) {
        Properties p = null;
        if (dataObject.getDataType() == 0) {
            Object o = dataObject.getObjectData();
            p = o instanceof Properties ? (Properties) o : null;
        } else {
            Element root = dataObject.getElementData();
            if (root != null && !root.hasAttribute("status") && !root.hasAttribute("state") && XmlParseUtil.getFirstChild(root) != null) {
                root = XmlParseUtil.getFirstChild(root);
            }
            p = root == null ? null : XmlParseUtil.getProperties(root);
        }
        String name = p == null ? null : p.getProperty("name", dataObject.getRegionID());
        if (name == null || p.getProperty("status") == null) {
            DistributedLogManager.DISTERR.fail("Probe status without name or status dropped: " + p, null);
            return;
        }
        int status = Integer.parseInt(p.getProperty("status").trim());
        String state = p.getProperty("state");
        DistributedNocUtil util = DistributedNocUtil.getInstance();
        NmsWrapperUtil.getTopoAPI().updateStatus(name, status); // where updateProbeCache reads it
        boolean changed = util.changeStatus(status, name);
        if (state != null && !state.equals("")) {
            util.updateCache(status, name, state, p.getProperty("serverMode", "PRIMARY"));
        } else if (changed) {
            util.sendConnectionStatustoClient();
        }
        DistributedLogManager.DISTOUT.log("Probe status of " + name + ": " + p, 3);
    }

    public int getModuleID() {
        return DataTransferID.PROBE_STATUS;
    }

    /** Deregisters and stops the processing thread; queued data is dropped. */
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.PROBE_STATUS);
        running = false;
        worker.interrupt();
        synchronized (ProbeStatusHandler.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
