// Stand-in for the host platform class com.adventnet.nms.util.NetWatchUtil: not the vendor code. Discovery switch: append the DNS domain to device names.
package com.adventnet.nms.util;

public class NetWatchUtil {

    private static volatile boolean appendDomainName = false;

    public static void setAppendDomainName(boolean append) {
        appendDomainName = append;
    }
}
