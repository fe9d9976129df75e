// Stand-in for the host platform class com.adventnet.nms.commonbe.GenericBEAPIImpl: not the vendor code. Ready flag set by HostServer once the host is up.
package com.adventnet.nms.commonbe;

public class GenericBEAPIImpl implements GenericBEAPI {

    private static final GenericBEAPIImpl instance = new GenericBEAPIImpl();
    private volatile boolean ready = false;

    public static GenericBEAPIImpl getInstance() {
        return instance;
    }

    public boolean isReadyForConnection() {
        return ready;
    }

    /** Host side: HostServer.init sets it true, HostServer.stopProcesses false. */
    public void setReadyForConnection(boolean ready) {
        this.ready = ready;
    }
}
