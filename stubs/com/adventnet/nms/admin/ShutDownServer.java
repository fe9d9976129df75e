// Stand-in for the host platform class com.adventnet.nms.admin.ShutDownServer: not the vendor code. Orderly shutdown of the started process classes, then exit.
package com.adventnet.nms.admin;

import com.adventnet.nms.server.HostServer;
import com.adventnet.nms.util.NmsLogMgr;

public class ShutDownServer {

    public ShutDownServer() {
    }

    /** Runs shutDown() of every process class HostServer started, then exits with exitCode. */
    public void shutDownNMSServer(boolean force, int exitCode) {
        NmsLogMgr.MISCERR.log("ShutDownServer: shutting down the server, exit code " + exitCode, 1);
        HostServer.stopProcesses();
        System.exit(exitCode);
    }
}
