// Stand-in for the host platform class com.adventnet.nms.topodb.DBServer: not the vendor code. The topology DB server: lock timeout and the probe/site ids new MOs get.
package com.adventnet.nms.topodb;

public class DBServer {

    public static DBServer topodb = new DBServer();

    volatile long probeID;
    volatile long siteID;

    /** Milliseconds TopoAPI.lock/checkOut wait for a lock, and how long a lock lasts. */
    public int getLockTimeout() {
        return 5000;
    }

    public void setProbeID(long id) {
        probeID = id;
    }

    public void setSiteID(long id) {
        siteID = id;
    }
}
