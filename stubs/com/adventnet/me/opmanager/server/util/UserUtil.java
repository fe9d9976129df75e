// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.UserUtil: not the vendor code. User type (table MSPUserType), module visibility (SystemSettings), probe key push.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class UserUtil {
    private static final int EXTERNAL_KEYS = 405;   // notification type of the key push (the project's ModuleRegistrationID.EXTERNAL_KEYS)
    private static UserUtil instance;

    public static synchronized UserUtil getInstance() {
        if (instance == null) {
            instance = new UserUtil();
        }
        return instance;
    }

    /** "Customer" for a customer login, the stored type of other users, "Administrator" for a user with no row. */
    public String getMSPUserType(long userId) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT USERTYPE FROM MSPUserType WHERE USERID = ?")) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : "Administrator";
            }
        }
    }

    /** Installation flag such as "isNFAVisible": SystemSettings row with PROPVAL 'true'. */
    public boolean isModuleVisible(String flag) {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT PROPVAL FROM SystemSettings WHERE PROPNAME = ?")) {
            ps.setString(1, flag);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && "true".equalsIgnoreCase(rs.getString(1));
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot read the setting " + flag, e);
            return false;
        }
    }

    /** Sends each probe its API key (regionID, apiKey) as notification 405. */
    public void sendExternalKeysDO() {
        UserCacheUtil.loadProbeKeyCache();
        for (Iterator it = UserCacheUtil.probeApiKeys.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Properties p = new Properties();
            p.setProperty("regionID", (String) e.getKey());
            p.setProperty("apiKey", (String) e.getValue());
            try {
                GetModuleListener.getInstance().sendObject("update", p, EXTERNAL_KEYS, (String) e.getKey());
            } catch (Exception ex) {
                NmsLogMgr.MISCERR.fail("Cannot send the API key to probe " + e.getKey(), ex);
            }
        }
    }
}
