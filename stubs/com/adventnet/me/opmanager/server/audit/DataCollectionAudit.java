// Stand-in for the host platform class com.adventnet.me.opmanager.server.audit.DataCollectionAudit: not the vendor code. Counts messages received per probe and module, in memory.
package com.adventnet.me.opmanager.server.audit;

import java.util.Hashtable;

public class DataCollectionAudit {
    private static DataCollectionAudit instance;
    private final Hashtable counts = new Hashtable();   // "region\tmodule" -> long[1]

    public static synchronized DataCollectionAudit getInstance() {
        if (instance == null) {
            instance = new DataCollectionAudit();
        }
        return instance;
    }

    public synchronized void increamentModuleDataCount(String regionID, String moduleId) {
        String key = regionID + "\t" + moduleId;
        long[] n = (long[]) counts.get(key);
        if (n == null) {
            n = new long[1];
            counts.put(key, n);
        }
        n[0]++;
    }
}
