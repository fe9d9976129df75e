// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.UserCacheUtil: not the vendor code. Cache of probe API keys read from table CommunicationKeys.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;

public class UserCacheUtil {
    /** Probe name -> API key. */
    public static Map probeApiKeys = new Hashtable();
    private static UserCacheUtil instance;

    public static synchronized UserCacheUtil getInstance() {
        if (instance == null) {
            instance = new UserCacheUtil();
            loadProbeKeyCache();
        }
        return instance;
    }

    public static synchronized void loadProbeKeyCache() {
        Hashtable keys = new Hashtable();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT PROBEID, APIKEY FROM CommunicationKeys")) {
            while (rs.next()) {
                if (rs.getString(2) != null) {
                    keys.put(rs.getString(1), rs.getString(2));
                }
            }
            probeApiKeys = keys;
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot load the probe API keys", e);
        }
    }
}
