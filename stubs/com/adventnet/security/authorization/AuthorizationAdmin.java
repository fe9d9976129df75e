// Stand-in for the host platform class com.adventnet.security.authorization.AuthorizationAdmin: not the vendor code. Operations tree kept in table AuthOperation (grants: AuthUserRole, AuthRoleOperation).
package com.adventnet.security.authorization;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

/** Registered as "NmsAuthAdminAPI". */
public class AuthorizationAdmin {

    public AuthorizationAdmin() {
    }

    /** Defines operation under parentOperation; an existing operation keeps its place. */
    public void addOperation(String operation, String parentOperation) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO AuthOperation (OPERATIONNAME, PARENTNAME) VALUES (?, ?) ON CONFLICT (OPERATIONNAME) DO NOTHING")) {
            ps.setString(1, operation);
            ps.setString(2, parentOperation);
            ps.executeUpdate();
        }
    }

    /** Vector of OperationObject, one per defined operation. */
    public Vector getAllOperations() throws Exception {
        Vector v = new Vector();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT OPERATIONNAME FROM AuthOperation ORDER BY OPERATIONNAME");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                v.add(new OperationObject(rs.getString(1)));
            }
        }
        return v;
    }
}
