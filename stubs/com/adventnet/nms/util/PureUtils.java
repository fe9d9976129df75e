// Stand-in for the host platform class com.adventnet.nms.util.PureUtils: not the vendor code. Holds the server home directory.
package com.adventnet.nms.util;

public class PureUtils {

    /** Absolute path of the server home, ending with File.separator; set by HostServer.init. */
    public static String rootDir;
}
