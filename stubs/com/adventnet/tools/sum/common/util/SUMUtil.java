// Stand-in for the host platform class com.adventnet.tools.sum.common.util.SUMUtil: not the vendor code. Where the update tool finds its home and configuration.
package com.adventnet.tools.sum.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SUMUtil {

    private static String sumHome;
    private static String smartConfDir = "conf";

    public static void setSUMHome(String home) {
        sumHome = home;
    }

    public static void setSmartConfDir(String dir) {
        smartConfDir = dir;
    }

    /** server.properties of the update tool's configuration directory (empty when absent). */
    static Properties readSettings() {
        Properties p = new Properties();
        File f = new File(new File(sumHome == null ? "." : sumHome, smartConfDir), "server.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Exception e) {
                // unreadable settings: the defaults apply
            }
        }
        return p;
    }
}
