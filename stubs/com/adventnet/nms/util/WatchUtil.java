// Stand-in for the host platform class com.adventnet.nms.util.WatchUtil: not the vendor code. Poll-engine switch: DNS name resolution.
package com.adventnet.nms.util;

public class WatchUtil {

    private static volatile boolean dnsEnabled = true;

    public static void setDNSEnabled(boolean enabled) {
        dnsEnabled = enabled;
    }
}
