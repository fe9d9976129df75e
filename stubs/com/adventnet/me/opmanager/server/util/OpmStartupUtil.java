// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.OpmStartupUtil: not the vendor code. Whether the web server runs HTTPS.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

public class OpmStartupUtil {
    private static OpmStartupUtil instance;

    public static synchronized OpmStartupUtil getInstance() {
        if (instance == null) {
            instance = new OpmStartupUtil();
        }
        return instance;
    }

    public boolean isHttpsEnabled() {
        return "https".equalsIgnoreCase(NmsUtil.getProtocolName());
    }
}
