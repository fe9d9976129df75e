// Stand-in for the host platform class com.adventnet.start.opm.StartupHandlerUtil: not the vendor code. Tells whether this server is the primary of a fail-over pair.
package com.adventnet.start.opm;

import com.adventnet.nms.util.FailOverUtil;

public class StartupHandlerUtil {

    private static final StartupHandlerUtil instance = new StartupHandlerUtil();

    public static StartupHandlerUtil getInstance() {
        return instance;
    }

    /** False only when the server runs as the standby (SERVER_MODE=STANDBY). */
    public boolean isPrimaryServer() {
        return !"STANDBY".equals(FailOverUtil.getServerMode());
    }
}
