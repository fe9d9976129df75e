// Stand-in for the host platform class com.adventnet.me.opmanager.server.api.APIDBUtil: not the vendor code. Reads a poll's details from table PolledData.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil {

    private static final APIDBUtil INSTANCE = new APIDBUtil();

    public static APIDBUtil getInstance() {
        return INSTANCE;
    }

    /** pollId -> {id, name, monitorName, agent, oid, parentObj, protocol, active, timeVal, instance}; empty when unknown. */
    public Map<String, Properties> getGraphandPolleddataDetailsForPollID(String pollId) throws SQLException {
        Map<String, Properties> map = new HashMap<>();
        long id;
        try {
            id = Long.parseLong(pollId.trim());
        } catch (RuntimeException e) {
            return map;
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(
                "SELECT NAME, AGENT, OID, PARENTOBJ, PROTOCOL, ACTIVE, TIMEVAL FROM PolledData WHERE ID=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Properties p = new Properties();
                    p.setProperty("id", String.valueOf(id));
                    p.setProperty("name", str(rs.getString("NAME")));
                    p.setProperty("monitorName", str(rs.getString("NAME")));
                    p.setProperty("agent", str(rs.getString("AGENT")));
                    p.setProperty("oid", str(rs.getString("OID")));
                    p.setProperty("parentObj", str(rs.getString("PARENTOBJ")));
                    p.setProperty("protocol", str(rs.getString("PROTOCOL")));
                    p.setProperty("active", String.valueOf(rs.getBoolean("ACTIVE")));
                    p.setProperty("timeVal", String.valueOf(rs.getLong("TIMEVAL")));
                    p.setProperty("instance", "");
                    map.put(pollId, p);
                }
            }
        }
        return map;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }
}
