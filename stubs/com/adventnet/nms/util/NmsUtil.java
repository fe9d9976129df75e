// Stand-in for the host platform class com.adventnet.nms.util.NmsUtil: not the vendor code. Server-wide API registry, settings and probe-side state.
package com.adventnet.nms.util;

import com.adventnet.db.api.RelationalAPI;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class NmsUtil {

    /** Edition flags: false at start, no setting turns them on (only a test's own assignment). */
    public static boolean isRMMCentral = false;
    public static boolean isMSPCentral = false;
    public static boolean isMSPEdition = false;
    public static boolean isNCM = false;
    public static boolean isNetFlow = false;
    public static boolean isNetFlowDE = false;
    public static boolean isFWA = false;

    /** Set by HostServer.init to RelationalAPI.getInstance(). */
    public static RelationalAPI relapi;

    private static final Hashtable<String, Object> apis = new Hashtable<String, Object>();
    private static volatile Properties parameters = new Properties();
    private static final Hashtable<String, Boolean> probeWaitingResponse = new Hashtable<String, Boolean>();

    // probe-side state from Central's ID response
    private static volatile String probeKey;
    private static volatile long timeDiff;
    private static volatile String csTimeZone;
    private static volatile String centralDBName;
    private static volatile long batchStartID;
    private static volatile long netflowID;

    private static ResourceBundle bundle;
    private static boolean bundleLoaded;

    public static Object getAPI(String name) {
        return name == null ? null : apis.get(name);
    }

    public static void setAPI(String name, Object api) {
        if (api == null) {
            apis.remove(name);
        } else {
            apis.put(name, api);
        }
    }

    /** Host side: replaces the server parameters (conf/server.properties of the home). */
    public static void loadParameters(Properties p) {
        Properties copy = new Properties();
        copy.putAll(p);
        parameters = copy;
    }

    public static String getParameter(String name) {
        return name == null ? null : parameters.getProperty(name);
    }

    /** 1 = Central, 2 = probe (ServerRole parameter, default 1). */
    public static int getServerRole() {
        try {
            return Integer.parseInt(parameters.getProperty("ServerRole", "1").trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public static String GetString(String key) {
        if (key == null) {
            return null;
        }
        ResourceBundle b = bundle();
        if (b != null) {
            try {
                return b.getString(key);
            } catch (MissingResourceException e) {
            }
        }
        return key;
    }

    private static synchronized ResourceBundle bundle() {
        if (!bundleLoaded) {
            bundleLoaded = true;
            try {
                bundle = ResourceBundle.getBundle("NmsResources");
            } catch (MissingResourceException e) {
                bundle = null;
            }
        }
        return bundle;
    }

    public static String getTimeZoneID() {
        return TimeZone.getDefault().getID();
    }

    /** Central's time zone as told by Central; the local zone until then. */
    public static String getCSTimeZone() {
        String tz = csTimeZone;
        return tz == null || tz.equals("") ? getTimeZoneID() : tz;
    }

    public static void setCSTimeZone(String tz) {
        csTimeZone = tz;
    }

    public static long getTimeDiff() {
        return timeDiff;
    }

    public static void setTimeDiff(long diff) {
        timeDiff = diff;
    }

    public static String getCentralDBName() {
        return centralDBName;
    }

    public static void setCentralDBName(String name) {
        centralDBName = name;
    }

    public static String getProbeKey() {
        return probeKey;
    }

    public static void setProbeKey(String key) {
        probeKey = key;
    }

    public static void setBatch_StartID(long startID) {
        batchStartID = startID;
    }

    /** Net flow ids of this probe start at its batch start id. */
    public static void setNetflowID() {
        netflowID = batchStartID;
    }

    public static void setProbeWaitingResponse(String probe, boolean waiting) {
        if (probe != null) {
            probeWaitingResponse.put(probe, Boolean.valueOf(waiting));
        }
    }

    public static String getWebServerPort() {
        return parameters.getProperty("WEBSERVER_PORT", "8060").trim();
    }

    /** "HTTP_PORT" and, when the server has one, "HTTPS_PORT". */
    public static HashMap getWebServerPortDetails() {
        HashMap<String, String> ports = new HashMap<String, String>();
        ports.put("HTTP_PORT", getWebServerPort());
        String https = parameters.getProperty("HTTPS_PORT");
        if (https != null && !https.trim().equals("")) {
            ports.put("HTTPS_PORT", https.trim());
        }
        return ports;
    }

    /** Protocol of the web client: WEBSERVER_PROTOCOL parameter, default "http". */
    public static String getProtocolName() {
        String p = parameters.getProperty("WEBSERVER_PROTOCOL");
        return p == null || p.trim().equals("") ? "http" : p.trim().toLowerCase();
    }
}
