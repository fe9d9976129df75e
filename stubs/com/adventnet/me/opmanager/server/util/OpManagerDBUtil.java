// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.OpManagerDBUtil: not the vendor code. Display name of an MO from table ManagedObject.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class OpManagerDBUtil {
    private static OpManagerDBUtil instance;

    public static synchronized OpManagerDBUtil getInstance() {
        if (instance == null) {
            instance = new OpManagerDBUtil();
        }
        return instance;
    }

    /** DISPLAYNAME of that MO, or moName itself when it has none or is unknown. */
    public String getDisplayName(String moName) {
        if (moName == null) {
            return null;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT DISPLAYNAME FROM ManagedObject WHERE NAME = ?")) {
            ps.setString(1, moName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getString(1) != null) {
                    return rs.getString(1);
                }
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot read the display name of " + moName, e);
        }
        return moName;
    }
}
