// Stand-in for the host platform class com.adventnet.security.authorization.AuthorizationEngine: not the vendor code. Checks grants in tables AuthUserRole, AuthRoleOperation, AuthOperation.
package com.adventnet.security.authorization;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Registered as "NmsAuthEngineAPI". */
public class AuthorizationEngine {
    // the operation itself and its ancestors in the operations tree; a grant on an ancestor covers the operation
    private static final String SQL = "WITH RECURSIVE ops(NAME) AS (SELECT CAST(? AS VARCHAR)"
            + " UNION SELECT o.PARENTNAME FROM AuthOperation o JOIN ops ON o.OPERATIONNAME = ops.NAME WHERE o.PARENTNAME IS NOT NULL)"
            + " SELECT 1 FROM AuthUserRole ur JOIN AuthRoleOperation ro ON ro.ROLENAME = ur.ROLENAME"
            + " WHERE ur.USERNAME = ? AND ro.OPERATIONNAME IN (SELECT NAME FROM ops) LIMIT 1";

    public AuthorizationEngine() {
    }

    /** True when one of the user's roles is granted the operation (or a parent of it). Owner is not used (the code passes "NULL"). */
    public boolean isAuthorized(String userName, String ownerName, String operation) {
        if (userName == null || operation == null) {
            return false;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement(SQL)) {
            ps.setString(1, operation);
            ps.setString(2, userName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Authorization check failed for " + userName + " / " + operation, e);
            return false;
        }
    }
}
