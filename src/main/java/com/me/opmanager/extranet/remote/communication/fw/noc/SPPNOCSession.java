package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.topodb.ManagedObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

import java.io.File;

/**
 * Central's session with one probe: the queue of data for the probe, emptied by its "Get" polls.
 * The queue is a Buffer in state/communication/&lt;regionID&gt;, so it survives a restart.
 */
public class SPPNOCSession {

    /** Longest time a "Get" poll waits for data (ms), well below the HTTP timeouts. */
    static long maxWaitTime = 20000L;

    /** The contact time is written to the probe's MO at most this often, unless asked (ms). */
    private static final long STORE_INTERVAL = 60000L;

    private final String regionID;
    private final Buffer buffer;
    private final Object dataLock = new Object();
    private volatile boolean shutDown = false;
    private long lastStoredTime = 0;
    private Long timeDiff = null;

    public SPPNOCSession(String regionID) {
        if (regionID.indexOf('/') >= 0 || regionID.indexOf('\\') >= 0 || regionID.equals(".") || regionID.equals("..")) {
            throw new IllegalArgumentException("Invalid DMS name " + regionID);
        }
        this.regionID = regionID;
        this.buffer = Buffer.createBuffer(FileHandler.getFilePath("communication" + File.separator + regionID), 1, 0);
        DistributedNocUtil.getInstance().updateProbeCache(); // the status cache knows a probe registered since it was loaded
    }

    /**
     * Queues the data for the probe with the given notification type and wakes a waiting poll;
     * true when it is stored. Data is always handed over at the next poll, whatever sendImmediately says, one entry per
     * poll: the probe gets it as single (priority 0) data, also when it came from a probe's batch (NCM data passed on).
     */
    public boolean sendDataToPeer(DataObject dataObject, int notificationType, boolean sendImmediately) {
        if (dataObject == null || shutDown) {
            return false;
        }
        dataObject.setNotificationType(notificationType);
        dataObject.setDataPriority(0);
        boolean added = buffer.add(dataObject);
        if (added) {
            synchronized (dataLock) {
                dataLock.notifyAll();
            }
        } else {
            DistributedLogManager.DISTERR.fail("Unable to queue data of type " + notificationType + " for DMS " + regionID, null);
        }
        return added;
    }

    /** Notes the contact: called after the probe's data was handed to the listeners. */
    public void publish(DataObject dataObject) {
        setLastUpdateTime(System.currentTimeMillis(), false);
    }

    /** The next data for the probe, left in the queue (removed by getBuffer().deleteFirst()); null when none. */
    public DataObject getStoredData() {
        return (DataObject) buffer.peek();
    }

    /** Waits until data is queued, the session is shut down or maxWaitTime has passed. */
    public void waitForData() {
        long end = System.currentTimeMillis() + maxWaitTime;
        synchronized (dataLock) {
            while (!shutDown && buffer.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return;
                }
                try {
                    dataLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Records the probe's last contact. It is written to the probe's MO (DistributedNocUtil.setUpdateTime)
     * when store is true, or when the last write is older than a minute.
     */
    public void setLastUpdateTime(long time, boolean store) {
        synchronized (this) {
            if (!store && time - lastStoredTime < STORE_INTERVAL) {
                return;
            }
            lastStoredTime = time;
        }
        DistributedNocUtil.getInstance().setUpdateTime(regionID, time);
    }

    /** Central time minus probe time (ms), as computed at the probe's registration; 0 when unknown. */
    public long getTimeDiff() {
        if (timeDiff == null) {
            try {
                ManagedObject mo = NmsWrapperUtil.getTopoAPI().getByName(regionID);
                String diff = mo == null ? null : mo.getProperties().getProperty("timeDiff");
                if (diff == null) {
                    return 0L;
                }
                timeDiff = Long.valueOf(diff.trim());
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Unable to get the time difference of DMS " + regionID, e);
                return 0L;
            }
        }
        return timeDiff;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    /** Releases waiting polls and closes the queue (its files stay). */
    public void shutDown() {
        shutDown = true;
        synchronized (dataLock) {
            dataLock.notifyAll();
        }
        buffer.close();
    }
}
