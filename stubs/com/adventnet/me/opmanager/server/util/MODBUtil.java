// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.MODBUtil: not the vendor code. Name <-> MOID lookups on the ManagedObject table.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MODBUtil {

    private static final MODBUtil instance = new MODBUtil();

    public static MODBUtil getInstance() {
        return instance;
    }

    /** MOID of the named object, -1 when unknown or on a database error (logged). */
    public long getMoID(String name) {
        try {
            return lookupId(name);
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("MODBUtil: MOID lookup failed for " + name, e);
            return -1;
        }
    }

    /** MOID of the named object, -1 when unknown. */
    public long getIdForMOName(String name) throws DataAccessException {
        try {
            return lookupId(name);
        } catch (Exception e) {
            throw new DataAccessException("MOID lookup failed for " + name + ": " + e.getMessage());
        }
    }

    /** NAME of the object with this MOID, null when unknown or on a database error (logged). */
    public String getMONameForId(long moid) {
        try (Connection c = NmsUtil.relapi.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT NAME FROM ManagedObject WHERE MOID=?")) {
            ps.setLong(1, moid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("MODBUtil: name lookup failed for MOID " + moid, e);
            return null;
        }
    }

    private long lookupId(String name) throws Exception {
        if (name == null) {
            return -1;
        }
        try (Connection c = NmsUtil.relapi.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT MOID FROM ManagedObject WHERE NAME=?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }
}
