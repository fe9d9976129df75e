// Stand-in for the host platform class com.adventnet.me.opmanager.server.audit.AuditUtil: not the vendor code. Appends audit-trail rows to table AuditTrail.
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class AuditUtil {
    private static AuditUtil instance;

    public static synchronized AuditUtil getInstance() {
        if (instance == null) {
            instance = new AuditUtil();
        }
        return instance;
    }

    /** One row: now, operation, message, category, user ("-1" = the system). */
    public void doAudit(String operation, String message, int category, String user) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO AuditTrail (AUDITTIME, OPERATION, MESSAGE, CATEGORY, USERID) VALUES (?, ?, ?, ?, ?)")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, operation);
            ps.setString(3, message);
            ps.setInt(4, category);
            ps.setString(5, user);
            ps.executeUpdate();
        }
    }
}
