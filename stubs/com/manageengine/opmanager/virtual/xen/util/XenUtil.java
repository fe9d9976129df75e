// Stand-in for the host platform class com.manageengine.opmanager.virtual.xen.util.XenUtil: not the vendor code. Xen pool masters read from table XenPoolMaster (ENTITYID, MONAME).
package com.manageengine.opmanager.virtual.xen.util;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class XenUtil {

    private static XenUtil instance;

    public static synchronized XenUtil getInstance() {
        if (instance == null) {
            instance = new XenUtil();
        }
        return instance;
    }

    /** Name of the pool-master MO of the virtual entity, or null when unknown. */
    public String getXenMaster(long entityId) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT MONAME FROM XenPoolMaster WHERE ENTITYID = ?")) {
            ps.setLong(1, entityId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the Xen master of " + entityId + ": " + e.getMessage(), e);
        }
    }
}
