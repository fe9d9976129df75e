// Stand-in for the host platform class com.adventnet.nms.store.UserStorageAPI: not the vendor code. Keyed object store in table UserStorage (TABLENAME, OBJKEY, OBJVALUE text).
package com.adventnet.nms.store;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class UserStorageAPI {

    public UserStorageAPI() {
    }

    /** The value stored under key in the named store, or null. */
    public Object getObject(String key, String table) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT OBJVALUE FROM UserStorage WHERE OBJKEY = ? AND TABLENAME = ?")) {
            ps.setString(1, key);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read stored object " + key + ": " + e.getMessage(), e);
        }
    }

    /** Removes what is stored under key (in every store). */
    public void deleteObject(Object obj, String key) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("DELETE FROM UserStorage WHERE OBJKEY = ?")) {
            ps.setString(1, key);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot delete stored object " + key + ": " + e.getMessage(), e);
        }
    }
}
