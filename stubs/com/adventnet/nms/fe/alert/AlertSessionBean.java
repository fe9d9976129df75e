// Stand-in for the host platform class com.adventnet.nms.fe.alert.AlertSessionBean: not the vendor code. Alarm custom views stored in table CustomView (MODULE 'Alerts'; columns, view properties and match criteria as text).
package com.adventnet.nms.fe.alert;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.fe.common.CustomViewException;
import com.adventnet.nms.fe.common.TableColumn;

import java.io.IOException;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class AlertSessionBean {

    private final String module;

    AlertSessionBean() {
        this("Alerts");
    }

    /** The same views under another MODULE (EventSessionBean: "Events"). */
    protected AlertSessionBean(String module) {
        this.module = module;
    }

    /** Stores the view; CustomViewException when the id is empty or already used by that user, RemoteException when the store fails. */
    public void createCustomView(String user, String viewId, String displayName, String parentLevel, TableColumn[] columns,
            Properties viewProps, Properties criteria) throws CustomViewException, RemoteException {
        if (viewId == null || viewId.trim().isEmpty()) {
            throw new CustomViewException("Custom view id is empty");
        }
        StringBuilder cols = new StringBuilder();
        for (TableColumn c : columns != null ? columns : new TableColumn[0]) {
            cols.append(c.getColumnName()).append('\t').append(c.getDisplayName()).append('\t').append(c.getWidth()).append('\n');
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(
                "INSERT INTO CustomView (MODULE, USERNAME, VIEWID, DISPLAYNAME, PARENTLEVEL, COLUMNS, VIEWPROPS, CRITERIA) VALUES (?,?,?,?,?,?,?,?)")) {
            ps.setString(1, module);
            ps.setString(2, user);
            ps.setString(3, viewId);
            ps.setString(4, displayName);
            ps.setString(5, parentLevel);
            ps.setString(6, cols.toString());
            ps.setString(7, text(viewProps));
            ps.setString(8, text(criteria));
            ps.executeUpdate();
        } catch (SQLException e) {
            if ("23505".equals(e.getSQLState())) {
                throw new CustomViewException("Custom view " + viewId + " already exists for " + user);
            }
            throw new RemoteException("Cannot store custom view " + viewId, e);
        }
    }

    private static String text(Properties p) throws RemoteException {
        StringWriter w = new StringWriter();
        try {
            if (p != null) {
                p.store(w, null);
            }
        } catch (IOException e) {
            throw new RemoteException("Cannot store view properties", e);
        }
        return w.toString();
    }
}
