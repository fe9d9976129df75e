// Stand-in for the host platform class com.adventnet.db.api.RelationalAPI: not the vendor code. JDBC gateway to the product PostgreSQL DB (callers' own connections, reused once closed; statements on the ConnectionPool; SelectQuery rendering and execution).
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.PureServerUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private final ArrayDeque<Connection> idle = new ArrayDeque<>(); // handed-back connections to idleUrl
    private String idleUrl;

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /**
     * A connection of the caller's own (autocommit), which the caller closes: closing hands it back (an open transaction
     * rolled back) and a few are kept for the next callers.
     */
    public Connection getConnection() throws SQLException {
        String url = PureServerUtils.url;
        if (url == null) {
            throw new SQLException("PureServerUtils.url is not set");
        }
        Connection c;
        synchronized (idle) {
            if (!url.equals(idleUrl)) {
                for (Connection old : idle) {
                    close(old);
                }
                idle.clear();
                idleUrl = url;
            }
            c = idle.poll();
        }
        Connection real = c == null || c.isClosed() ? DriverManager.getConnection(url) : c;
        boolean[] closed = {false};
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, m, args) -> {
            if (m.getName().equals("close")) {
                if (!closed[0]) {
                    closed[0] = true;
                    giveBack(url, real);
                }
                return null;
            }
            if (m.getName().equals("isClosed")) {
                return closed[0] || real.isClosed();
            }
            if (closed[0]) {
                throw new SQLException("Connection is closed");
            }
            try {
                return m.invoke(real, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private void giveBack(String url, Connection c) {
        try {
            if (!c.getAutoCommit()) {
                c.rollback();
                c.setAutoCommit(true);
            }
            synchronized (idle) {
                if (url.equals(idleUrl) && idle.size() < 4) {
                    idle.push(c);
                    return;
                }
            }
        } catch (SQLException e) {
            // broken: dropped below
        }
        close(c);
    }

    private static void close(Connection c) {
        try {
            c.close();
        } catch (SQLException ignored) {
        }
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
