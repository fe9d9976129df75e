package com.me.opmanager.itomee;

import java.util.Hashtable;

/**
 * Probe ID -> probe name cache. Callers make a new instance at each use, so the map is shared by all instances.
 */
public class OpmeeCacheHandler {

    private static final Hashtable idToName = new Hashtable();

    public OpmeeCacheHandler() {
    }

    public void put(long probeID, String name) {
        if (name != null) {
            idToName.put(Long.valueOf(probeID), name);
        }
    }

    /** Removes every entry of the probe name. */
    public void clear(String name) {
        if (name != null) {
            idToName.values().removeIf(name::equals);
        }
    }
}
