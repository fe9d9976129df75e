package com.me.opmanager.extranet.remote.services.probe;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Probe-side settings of the distributed setup: the probe's authentication key and the alert forwarding switches.
 */
public class DistributedProbeUtil {

    /** Alerts go to Central in the high-priority queue (priority 1) instead of priority 2 when true. */
    public static boolean sendEventsImmediate = false;

    private static final String KEY_FILE = "AuthenticationKey.properties";

    /** The key Central issued (handed over from the ID reply or read from EEPIKDetails). */
    private static volatile String authKey = null;

    /**
     * The key sent to Central as header authKey: the key Central issued to this probe, else the
     * installation key of conf/AuthenticationKey.properties; "" when there is none.
     */
    public static String getAuthKey() {
        String key = authKey;
        if (key == null) {
            key = getKeyFromDB();
            if (key != null) {
                authKey = key;
            } else {
                key = getKeyFromFile();
            }
        }
        return key == null ? "" : key;
    }

    /** Takes the key Central issued in its reply to the ID request; it is used from now on. */
    public static void setAuthKey(String key) {
        if (key != null && !key.trim().equals("")) {
            authKey = key.trim();
            DistributedLogManager.DISTOUT.log("Authentication key received from the Central Server", 2);
        }
    }

    /** Stores the current key as this probe's row of EEPIKDetails. */
    public static void addAuthKey() {
        String key = getAuthKey();
        if (key.equals("")) {
            DistributedLogManager.DISTERR.fail("No authentication key to store for this probe", null);
            return;
        }
        String regionID = NOCServerCommAPI.getInstance().getRegionID();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            int rows;
            try (PreparedStatement ps = con.prepareStatement("UPDATE EEPIKDetails SET AUTHKEY = ? WHERE REGIONID = ?")) {
                ps.setString(1, key);
                ps.setString(2, regionID);
                rows = ps.executeUpdate();
            }
            if (rows == 0) {
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO EEPIKDetails (REGIONID, AUTHKEY) VALUES (?, ?)")) {
                    ps.setString(1, regionID);
                    ps.setString(2, key);
                    ps.executeUpdate();
                }
            }
            authKey = key;
            DistributedLogManager.DISTOUT.log("Authentication key stored for " + regionID, 2);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to store the authentication key of " + regionID, e);
        }
    }

    /** True when this probe's key is stored in EEPIKDetails. */
    public static boolean isKeyInDB() {
        return getKeyFromDB() != null;
    }

    /** Alerts are forwarded to Central. */
    public static boolean isAlertFilterEnabled() {
        return true;
    }

    private static String getKeyFromDB() {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("SELECT AUTHKEY FROM EEPIKDetails WHERE REGIONID = ?")) {
                ps.setString(1, NOCServerCommAPI.getInstance().getRegionID());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getString(1) != null && !rs.getString(1).trim().equals("")) {
                        return rs.getString(1).trim();
                    }
                }
            }
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to read the authentication key from EEPIKDetails", e);
        }
        return null;
    }

    /** The installation key of conf/AuthenticationKey.properties, null when there is none. */
    public static String getKeyFromFile() {
        File file = new File(FileConstants.CONF_DIR + KEY_FILE);
        if (!file.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to read " + file, e);
            return null;
        }
        String key = p.getProperty("AuthenticationKey");
        return key == null || key.trim().equals("") ? null : key.trim();
    }
}
