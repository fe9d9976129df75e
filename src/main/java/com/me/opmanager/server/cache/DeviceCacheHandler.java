/*
 * Keeps one process-wide map from device name to region string, reached through a lazily created
 * singleton. addDevice stores or replaces a name's region, and removeDevice drops it by name.
 * Calls with a missing device, name or region change nothing.
 */
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;

import java.util.Hashtable;

/**
 * The MSP Central's device name -> probe (region) cache, filled as probes add and delete devices.
 */
public class DeviceCacheHandler {

    private static DeviceCacheHandler instance = null;

    /**
     * Hashtable synchronizes each call and rejects null keys and values, hence the null checks
     * before put and remove.
     */
    private final Hashtable deviceToRegion = new Hashtable();

    private DeviceCacheHandler() {
    }

    public static synchronized DeviceCacheHandler getInstance() {
        if (instance == null) {
            instance = new DeviceCacheHandler();
        }
        return instance;
    }

    /**
     * A second add for the same name overwrites the earlier region.
     */
    public void addDevice(OpManagerObject device, String region) {
        if (device != null && device.getName() != null && region != null) {
            deviceToRegion.put(device.getName(), region);
        }
    }

    public void removeDevice(ManagedObject device) {
        if (device != null && device.getName() != null) {
            deviceToRegion.remove(device.getName());
        }
    }
}
