// Stand-in for the host platform class com.adventnet.ds.query.DataSet: not the vendor code. Cursor over an executed SelectQuery (JDBC ResultSet with typed values).
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {

    private final ResultSet rs;

    public DataSet(ResultSet rs) {
        this.rs = rs;
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    /** BIGINT as Long, INTEGER as Integer, BOOLEAN as Boolean, VARCHAR as String. */
    public Object getValue(String column) throws SQLException {
        return rs.getObject(column);
    }

    /** Closes the result set and its statement (not the connection). */
    public void close() throws SQLException {
        Statement st = rs.getStatement();
        rs.close();
        if (st != null) {
            st.close();
        }
    }
}
