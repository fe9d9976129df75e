// Stand-in for the host platform class com.adventnet.management.transaction.ConnectionPool: not the vendor code. One shared JDBC connection to the product DB (PureServerUtils.url), registered statements and a per-thread "BE" connection.
package com.adventnet.management.transaction;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionPool {

    private static final ConnectionPool INSTANCE = new ConnectionPool();

    private Connection shared;
    private String sharedUrl;
    private final List<String> sqls = new ArrayList<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private final ThreadLocal<Connection> beConnection = new ThreadLocal<>();

    private ConnectionPool() {
    }

    public static ConnectionPool getInstance() {
        return INSTANCE;
    }

    /** The shared driver connection (autocommit); callers keep it, so it is reopened when closed or when the URL changed. */
    public synchronized Connection getConnection() throws SQLException {
        String url = PureServerUtils.url;
        if (url == null) {
            throw new SQLException("PureServerUtils.url is not set");
        }
        if (shared == null || shared.isClosed() || !url.equals(sharedUrl)) {
            if (shared != null) {
                try {
                    shared.close();
                } catch (SQLException ignored) {
                }
            }
            shared = DriverManager.getConnection(url);
            sharedUrl = url;
        }
        return shared;
    }

    /** Registers the SQL (no connection needed) and returns its id; the same SQL always gets the same id. */
    public synchronized int getPreparedStatementID(String sql) {
        Integer id = ids.get(sql);
        if (id == null) {
            id = sqls.size();
            sqls.add(sql);
            ids.put(sql, id);
        }
        return id;
    }

    /** A wrapper whose statement is prepared on the shared connection when first asked for. */
    public synchronized PreparedStatementWrapper fetchPreparedStatement(int id) {
        return new PreparedStatementWrapper(this, id >= 0 && id < sqls.size() ? sqls.get(id) : null);
    }

    public void returnPreparedStatement(PreparedStatementWrapper wrapper) {
        if (wrapper != null) {
            wrapper.close();
        }
    }

    /** Runs a query; the statement closes with the ResultSet. */
    public ResultSet executeQueryStmt(String sql) throws SQLException {
        return query(getConnection(), sql);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return getConnection().prepareStatement(sql);
    }

    /** Pins a connection of its own (RelationalAPI's) to the calling thread until returnBEConnection(). */
    public boolean lockBEConnectionForCurrentThread() {
        if (beConnection.get() != null) {
            return true;
        }
        try {
            beConnection.set(RelationalAPI.getInstance().getConnection());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void returnBEConnection() {
        Connection c = beConnection.get();
        beConnection.remove();
        if (c != null) {
            try {
                c.close();
            } catch (SQLException ignored) {
            }
        }
    }

    public ResultSet executeQueryUsingBECon(String sql) throws SQLException {
        return query(beConnection(), sql);
    }

    public void executeUsingBECon(String sql) throws SQLException {
        try (Statement st = beConnection().createStatement()) {
            st.execute(sql);
        }
    }

    private Connection beConnection() throws SQLException {
        Connection c = beConnection.get();
        return c != null ? c : getConnection();
    }

    private static ResultSet query(Connection c, String sql) throws SQLException {
        Statement st = c.createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            st.closeOnCompletion();
            return rs;
        } catch (SQLException e) {
            st.close();
            throw e;
        }
    }
}
