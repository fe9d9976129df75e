// Stand-in for the host platform class com.adventnet.persistence.PersistenceInitializer: not the vendor code. Tells whether this server start created the DB schema (SchemaInfo row of conf/schema.sql).
package com.adventnet.persistence;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PersistenceInitializer {

    private PersistenceInitializer() {
    }

    /**
     * True when the schema script's run at this start created the schema: conf/schema.sql sets
     * SchemaInfo.CREATEDTIME once and STARTTIME at every run, so both are equal only after the first run.
     */
    public static boolean isColdStart() {
        try (Statement st = ConnectionPool.getInstance().getConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT CREATEDTIME = STARTTIME FROM SchemaInfo WHERE ID = 1")) {
            return rs.next() && rs.getBoolean(1);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
