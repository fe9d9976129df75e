// Stand-in for the host platform class com.adventnet.nms.admin.ShutDownAPIImpl: not the vendor code. Shutdown API: same orderly shutdown as ShutDownServer, exit code 0.
package com.adventnet.nms.admin;

public class ShutDownAPIImpl {

    private static final ShutDownAPIImpl instance = new ShutDownAPIImpl();

    public static ShutDownAPIImpl getInstance() {
        return instance;
    }

    public void shutDownNMSServer(boolean force) {
        new ShutDownServer().shutDownNMSServer(force, 0);
    }
}
