/*
 * Replays the probe data held in the on-disk buffer to SPPNOCHandler's listeners one object at a
 * time, then tells SPPRegionalCommBE that the retry dump is finished. callMain blocks until the
 * host modules are up and then loops until the buffer is empty; a shutDown from another thread
 * sets the flag, so the loop ends after its current step and the finish call is skipped.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

/**
 * Central repair mode: replays the probe data buffered in state/buffer (the buffer of SPPRegionalCommBE)
 * to the listeners, keeping at most 5 batches waiting, then ends repair mode (setRetryDumpFinished),
 * which starts the normal processing of the buffer.
 */
public class DumpBufferData {

    /**
     * Volatile so that a shutDown on another thread is seen by the loop in callMain without
     * locking.
     */
    private volatile boolean stopped = false;

    public DumpBufferData() {
    }

    public void callMain(String[] args) {
        NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
        Buffer buffer = Buffer.createBuffer(FileHandler.getFilePath("buffer"), 5, 0);
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        int count = 0;
        DistributedLogManager.DISTOUT.log("Dump Buffer Data started", 2);
        while (!stopped && !buffer.isEmpty()) {
            // While the handler already holds more than 5 objects, the loop waits 100 ms and
            // checks again instead of reading the buffer, so the replay stays at most a few
            // objects ahead of the listeners.
            if (handler.getBufferSize() > 5) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt leaves stopped false, so unlike shutDown it still leads to
                    // setRetryDumpFinished after the loop.
                    break;
                }
                continue;
            }
            DataObject dataObject = (DataObject) buffer.get();
            // A null read is skipped and the loop goes back to the isEmpty test.
            if (dataObject != null) {
                try {
                    handler.publish(dataObject, dataObject.getRegionID());
                    count++;
                } catch (Exception e) {
                    DistributedLogManager.DISTERR.fail("Error while replaying buffered data of " + dataObject.getRegionID(), e);
                }
            }
        }
        DistributedLogManager.DISTOUT.log("Dump Buffer Data replayed " + count + " buffered objects", 2);
        // Only a run that was not stopped ends repair mode; after shutDown the buffer may still
        // hold data.
        if (!stopped) {
            SPPRegionalCommBE.getCommBEInstance().setRetryDumpFinished();
        }
    }

    public void shutDown() {
        stopped = true;
    }
}
