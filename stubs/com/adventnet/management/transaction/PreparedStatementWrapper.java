// Stand-in for the host platform class com.adventnet.management.transaction.PreparedStatementWrapper: not the vendor code. Holds one statement handed out by ConnectionPool.fetchPreparedStatement.
package com.adventnet.management.transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementWrapper {

    private final ConnectionPool pool;
    private final String sql;
    private PreparedStatement statement;

    PreparedStatementWrapper(ConnectionPool pool, String sql) {
        this.pool = pool;
        this.sql = sql;
    }

    public synchronized PreparedStatement getPreparedStatement() throws SQLException {
        if (sql == null) {
            throw new SQLException("No statement registered under this id");
        }
        if (statement == null) {
            statement = pool.getConnection().prepareStatement(sql);
        }
        return statement;
    }

    synchronized void close() {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException ignored) {
            }
            statement = null;
        }
    }
}
