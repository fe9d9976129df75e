package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.topodb.ManagedObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

import java.io.File;
import java.io.NotSerializableException;
import java.util.Vector;

/**
 * Central's session with one probe: the queue of data for the probe, emptied by its "Get" polls.
 * The queue is a Buffer in state/communication/&lt;regionID&gt;, so it survives a restart.
 */
public class SPPNOCSession {

    /** Longest time a "Get" poll waits for data (ms), well below the HTTP timeouts. */
    static long maxWaitTime = 20000L;

    /** The contact time is written to the probe's MO at most this often, unless asked (ms). */
    private static final long STORE_INTERVAL = 60000L;

    /** Longest time a poll waits for the item of the poll before to be deleted; then that item is handed out again (ms). */
    private static final long HANDOVER_WAIT = 5000L;

    private final String regionID;
    private final Buffer buffer;
    private final Object dataLock = new Object();
    private volatile boolean shutDown = false;
    private long lastStoredTime = 0;
    private boolean handedOut = false;
    private Long timeDiff = null;

    public SPPNOCSession(String regionID) {
        if (regionID.indexOf('/') >= 0 || regionID.indexOf('\\') >= 0 || regionID.equals(".") || regionID.equals("..")) {
            throw new IllegalArgumentException("Invalid DMS name " + regionID);
        }
        this.regionID = regionID;
        // the head handed to a poll stays until its reply is written (getBuffer().deleteFirst()): the next poll waits for that
        this.buffer = new Buffer(FileHandler.getFilePath("communication" + File.separator + regionID), 1) {
            public int getType() {
                return 0;
            }

            public void deleteFirst() {
                super.deleteFirst();
                synchronized (dataLock) {
                    handedOut = false;
                    dataLock.notifyAll();
                }
            }
        };
        DistributedNocUtil.getInstance().updateProbeCache(); // the status cache knows a probe registered since it was loaded
    }

    /**
     * Queues the data for the probe with the given notification type and wakes a waiting poll;
     * true when it is stored. Data is handed over at the next poll, one entry per poll, as single (priority 0) data, also
     * when it came from a probe's batch (NCM data passed on). Unless sendImmediately, the entry is a batch of that one
     * object (priority 1), which the probe hands to its listeners in queue order.
     */
    public boolean sendDataToPeer(DataObject dataObject, int notificationType, boolean sendImmediately) {
        if (dataObject == null || shutDown) {
            return false;
        }
        dataObject.setNotificationType(notificationType);
        dataObject.setDataPriority(0);
        if (!sendImmediately) {
            Vector batch = new Vector();
            batch.add(dataObject);
            try {
                dataObject = DataObjectUtil.getDataObject(batch);
            } catch (NotSerializableException e) {
                DistributedLogManager.DISTERR.fail("Unable to queue data of type " + notificationType + " for DMS " + regionID, e);
                return false;
            }
            dataObject.setNotificationType(notificationType);
            dataObject.setDataPriority(1);
            dataObject.setRegionID(regionID);
        }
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

    /**
     * The next data for the probe, left in the queue (removed by getBuffer().deleteFirst()); null when none. A head handed
     * out before is waited for until it is deleted, at most HANDOVER_WAIT.
     */
    public DataObject getStoredData() {
        synchronized (dataLock) {
            long end = System.currentTimeMillis() + HANDOVER_WAIT;
            for (long left = HANDOVER_WAIT; handedOut && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    dataLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            DataObject dataObject = (DataObject) buffer.peek();
            handedOut = dataObject != null;
            return dataObject;
        }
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
