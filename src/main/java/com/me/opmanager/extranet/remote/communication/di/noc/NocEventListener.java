/*
 * Probe events reach this listener through its SPPNOCHandler registration, and each XML element's
 * attributes become one Properties entry for the event system. Before initBuffer, or whenever the
 * buffer refuses an entry, setRequest adds the event directly on the caller's thread; otherwise
 * the entry goes into the buffer and the worker thread drains it. The instance monitor guards the
 * buffer and also carries the wait/notifyAll signal between setRequest, resetBuffer and drain.
 * shutDown stops the loop, interrupts the worker, closes the buffer and clears the singleton, so
 * the next getInstance registers a new listener.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * The probes' events (type 2, &lt;Event ... region implClassName/&gt; from RegionalAlertFilter) go into the host
 * event system (EventMgr.addEvent, which also raises the alert), as an event of class implClassName.
 * After initBuffer they are first kept in the buffer state/eventbuffer and added by one thread, in order.
 */
public class NocEventListener implements ModuleListener {

    private static NocEventListener instance = null;

    private Buffer buffer = null;
    private Thread worker = null;
    private volatile boolean running = true;

    public static synchronized NocEventListener getInstance() {
        if (instance == null) {
            instance = new NocEventListener();
        }
        return instance;
    }

    private NocEventListener() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.EVENT, this);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to register for the events of the DMSs", e);
        }
    }

    /** Opens the event buffer (events left from the last run included) and starts the thread that empties it. */
    public synchronized void initBuffer() {
        // A second call keeps the existing buffer and thread, so only one worker ever drains the
        // buffer.
        if (buffer != null) {
            return;
        }
        buffer = Buffer.createBuffer(FileHandler.getFilePath("eventbuffer"), 1, 0);
        worker = new Thread(new Runnable() {
            public void run() {
                drain();
            }
        }, "NocEventListener");
        // As a daemon the worker does not keep the JVM running at exit.
        worker.setDaemon(true);
        worker.start();
    }

    /** Re-reads the buffer's files (after the network share came back). */
    public synchronized void resetBuffer() {
        if (buffer != null) {
            buffer.resetFileCounts();
            notifyAll();
        }
    }

    public void setRequest(DataObject dataObject) {
        // Object data is not read at all, and unparseable XML also gives null from getElementData,
        // so both end in the drop below.
        Element elt = dataObject.getDataType() == 0 ? null : dataObject.getElementData();
        if (elt == null) {
            DistributedLogManager.DISTERR.fail("Event data of " + dataObject.getRegionID() + " is not XML; dropped", null);
            return;
        }
        Properties props = XmlParseUtil.getProperties(elt);
        synchronized (this) {
            // With no buffer, or when add returns false, the event is added below, outside the
            // lock, so it skips any entries still waiting in the buffer.
            if (buffer != null && buffer.add(props)) {
                notifyAll();
                return;
            }
        }
        addEvent(props);
    }

    private void drain() {
        while (running) {
            Properties props;
            synchronized (this) {
                // The entry is only peeked and is deleted after addEvent, so an entry in progress
                // when the process stops stays in the buffer files for the next run.
                props = (Properties) buffer.peek();
                if (props == null) {
                    try {
                        // Waiting releases the lock; notifyAll from setRequest or resetBuffer
                        // wakes it early, and the one-second limit rechecks running.
                        wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                // under the lock, so that shutDown closes the buffer only between two events
                addEvent(props);
                buffer.deleteFirst();
            }
        }
    }

    private static void addEvent(Properties props) {
        // Removing the key keeps it out of the event's properties; a missing or unloadable class
        // name makes the constructor step throw, so a plain Event is used.
        String className = (String) props.remove("implClassName");
        try {
            Event event;
            try {
                event = (Event) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                event = new Event();
            }
            event.setProperties(props);
            EventMgr.addEvent(event);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to add the event of DMS " + props.getProperty("region") + ": " + props, e);
        }
    }

    public int getModuleID() {
        return DataTransferID.EVENT;
    }

    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.EVENT);
        // Cleared before the interrupt, so the loop ends even if the worker is not waiting at that
        // moment.
        running = false;
        synchronized (this) {
            if (worker != null) {
                worker.interrupt();
            }
            if (buffer != null) {
                buffer.close();
            }
        }
        synchronized (NocEventListener.class) {
            // Only this instance is cleared, so a newer instance made by getInstance in the
            // meantime is kept.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
