// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.RMMEndpointsUtil: not the vendor code. Managed-endpoint count per site in table RMMEndpointCount.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class RMMEndpointsUtil {
    private static RMMEndpointsUtil instance;

    public static synchronized RMMEndpointsUtil getInstance() {
        if (instance == null) {
            instance = new RMMEndpointsUtil();
        }
        return instance;
    }

    /** SITEID of the MO, or null when unknown. */
    public Long getSiteIdOfManagedDevice(String moName) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT SITEID FROM ManagedObject WHERE NAME = ?")) {
            ps.setString(1, moName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    long id = rs.getLong(1);
                    return rs.wasNull() ? null : id;
                }
            }
        }
        return null;
    }

    /** managed 1 adds one endpoint to the site's count, 0 removes one (never below 0). */
    public void updateManagedEndpointsCount(int managed, long siteId) {
        int delta = managed == 1 ? 1 : -1;
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO RMMEndpointCount (SITEID, ENDPOINTCOUNT) VALUES (?, GREATEST(?, 0))"
                     + " ON CONFLICT (SITEID) DO UPDATE SET ENDPOINTCOUNT = GREATEST(RMMEndpointCount.ENDPOINTCOUNT + ?, 0)")) {
            ps.setLong(1, siteId);
            ps.setInt(2, delta);
            ps.setInt(3, delta);
            ps.executeUpdate();
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot update the managed endpoint count of site " + siteId, e);
        }
    }

    /** Same, for the device moId (the count is kept per site). */
    public void updateManagedEndpointsCount(int managed, long siteId, long moId) {
        updateManagedEndpointsCount(managed, siteId);
    }
}
