// Stand-in for the host platform class com.adventnet.db.api.RelationalAPI: not the vendor code. JDBC gateway to the product PostgreSQL DB (statements on the ConnectionPool, SelectQuery rendering and execution).
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** A new connection of the caller's own: the caller closes it. */
    public Connection getConnection() throws SQLException {
        if (PureServerUtils.url == null) {
            throw new SQLException("PureServerUtils.url is not set");
        }
        return DriverManager.getConnection(PureServerUtils.url);
    }

    public DataSet executeQuery(SelectQuery query, Connection con) throws SQLException {
        Statement st = con.createStatement();
        try {
            return new DataSet(st.executeQuery(getSelectSQL(query)));
        } catch (SQLException | RuntimeException e) {
            st.close();
            throw e;
        }
    }

    public String getSelectSQL(SelectQuery query) {
        return query.toString();
    }

    public ConnectionPool getConnectionPool() {
        return ConnectionPool.getInstance();
    }

    public int getPreparedStatementID(String sql) {
        return ConnectionPool.getInstance().getPreparedStatementID(sql);
    }

    public PreparedStatementWrapper fetchPreparedStatement(int id) {
        return ConnectionPool.getInstance().fetchPreparedStatement(id);
    }

    public void returnPreparedStatement(PreparedStatementWrapper wrapper) {
        ConnectionPool.getInstance().returnPreparedStatement(wrapper);
    }

    /** A statement on the shared connection; it closes itself once its ResultSet is closed. */
    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        PreparedStatement ps = ConnectionPool.getInstance().prepareStatement(sql);
        ps.closeOnCompletion();
        return ps;
    }

    public ResultSet executeQuery(PreparedStatement ps) throws SQLException {
        return ps.executeQuery();
    }

    public void execute(String sql) throws SQLException {
        try (Statement st = ConnectionPool.getInstance().getConnection().createStatement()) {
            st.execute(sql);
        }
    }

    public int executeUpdate(PreparedStatement ps) throws SQLException {
        return ps.executeUpdate();
    }
}
