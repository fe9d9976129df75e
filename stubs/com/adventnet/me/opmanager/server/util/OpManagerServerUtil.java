// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.OpManagerServerUtil: not the vendor code. Static server state loaded from tables SystemSettings and AuditOperations.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;

public class OpManagerServerUtil {
    /** Probe: Central's flag from the ID response; both roles: SystemSettings DISTRIBUTED_CONSOLE at start. */
    public static boolean distributed_Console = false;
    /** SystemSettings PROPNAME -> PROPVAL (e.g. "apiReqToProbe" -> "true"). */
    public static Map systemSettingsProps = new Hashtable();
    /** Audit key -> operation name (e.g. "opm.audit.probe.add"), from AuditOperations. */
    public static Map auditOperations = new Hashtable();

    static {
        try {
            loadSettings();
        } catch (Throwable t) {
            // database not set up yet: the maps stay empty
        }
    }

    /** Reads both maps and the distributed-console flag; called when the class is loaded. */
    private static synchronized void loadSettings() throws Exception {
        Hashtable settings = new Hashtable();
        Hashtable audit = new Hashtable();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT PROPNAME, PROPVAL FROM SystemSettings")) {
                while (rs.next()) {
                    if (rs.getString(2) != null) {
                        settings.put(rs.getString(1), rs.getString(2));
                    }
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT AUDITKEY, OPERATIONNAME FROM AuditOperations")) {
                while (rs.next()) {
                    audit.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        systemSettingsProps = settings;
        auditOperations = audit;
        distributed_Console = "true".equalsIgnoreCase((String) settings.get("DISTRIBUTED_CONSOLE"));
    }
}
