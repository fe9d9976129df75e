// Stand-in for the host platform class com.adventnet.nms.alertdb.FaultMgr: not the vendor code. Writes alerts (one row per entity, table Alert) and annotations (table AlertAnnotation) to PostgreSQL; on Central, annotating or picking up a probe's alert also goes to that probe.
package com.adventnet.nms.alertdb;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class FaultMgr {

    public FaultMgr() {
    }

    /** Stores the note against its alert entity and marks the alert modified. */
    public void addAnnotation(AlertAnnotation annotation, String user, boolean notify) throws SQLException {
        long now = System.currentTimeMillis();
        try (PreparedStatement ps = con().prepareStatement("INSERT INTO AlertAnnotation (ENTITY, WHO, NOTES, TTIME) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, annotation.entity);
            ps.setString(2, annotation.who != null ? annotation.who : user);
            ps.setString(3, annotation.notes);
            ps.setLong(4, now);
            ps.executeUpdate();
        }
        Alert alert;
        synchronized (FaultMgr.class) {
            alert = load(annotation.entity);
            if (alert != null) {
                updateAlert(alert, user, notify, false);
            }
        }
        toProbe(alert, 42, annotation.notes, annotation.who != null ? annotation.who : user);
    }

    /** Writes the alert back (inserts it when its entity is new); keeps the stored owner when the alert has none. */
    public void updateAlert(Alert alert, String user, boolean notify, boolean flag) throws SQLException {
        String entity = alert.getEntity();
        if (entity == null) {
            throw new SQLException("Alert without entity");
        }
        String who = alert.props.getProperty("who");
        Alert old;
        synchronized (FaultMgr.class) {
            Properties p = alert.props;
            long now = System.currentTimeMillis();
            old = load(entity);
            if (old != null && p.getProperty("who") == null && old.props.getProperty("who") != null) {
                p.setProperty("who", old.props.getProperty("who"));
            }
            p.setProperty("modTime", String.valueOf(now));
            String sql = old != null
                ? "UPDATE Alert SET SOURCE=?, CATEGORY=?, SEVERITY=?, WHO=?, MESSAGE=?, GROUPNAME=?, MODTIME=?, PROPS=?, EVENTPROPS=? WHERE ENTITY=?"
                : "INSERT INTO Alert (SOURCE, CATEGORY, SEVERITY, WHO, MESSAGE, GROUPNAME, MODTIME, PROPS, EVENTPROPS, ENTITY, CREATETIME) VALUES (?,?,?,?,?,?,?,?,?,?,?) RETURNING ID";
            try (PreparedStatement ps = con().prepareStatement(sql)) {
                ps.setString(1, p.getProperty("source"));
                ps.setString(2, p.getProperty("category"));
                Integer sev = toInt(p.getProperty("severity"));
                if (sev == null) {
                    ps.setNull(3, Types.INTEGER);
                } else {
                    ps.setInt(3, sev);
                }
                ps.setString(4, p.getProperty("who"));
                ps.setString(5, p.getProperty("message"));
                ps.setString(6, p.getProperty("groupName"));
                ps.setLong(7, now);
                Properties rest = new Properties();
                rest.putAll(p);
                rest.remove("id");
                rest.remove("createTime");
                ps.setString(8, toText(rest));
                ps.setString(9, toText(alert.eventProps));
                ps.setString(10, entity);
                if (old != null) {
                    ps.executeUpdate();
                    p.setProperty("id", old.props.getProperty("id"));
                    p.setProperty("createTime", old.props.getProperty("createTime"));
                } else {
                    ps.setLong(11, now);
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        p.setProperty("id", String.valueOf(rs.getLong(1)));
                    }
                    p.setProperty("createTime", String.valueOf(now));
                }
            }
        }
        if (old != null && who != null && !who.equals(old.props.getProperty("who"))) {
            toProbe(alert, "Unacknowledge".equals(who) ? 40 : 39, null, user);
        }
    }

    /** Central only: &lt;AlarmOperation entity operation (42 annotate, 39 pick up, 40 unpick) notes userName who/&gt; to the alert's probe, type 2. */
    private static void toProbe(Alert alert, int operation, String notes, String user) {
        String region = alert == null ? null : alert.props.getProperty("region");
        if (region == null || NmsUtil.getServerRole() != 1) {
            return;
        }
        try {
            Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("AlarmOperation");
            e.getOwnerDocument().appendChild(e);
            e.setAttribute("entity", alert.getEntity());
            e.setAttribute("operation", String.valueOf(operation));
            e.setAttribute("userName", user == null ? "" : user);
            if (notes != null) {
                e.setAttribute("notes", notes);
            }
            if (operation == 39) {
                e.setAttribute("who", alert.props.getProperty("who"));
            }
            GetModuleListener.getInstance().sendObject("AlarmOperation", e, 2, region);
        } catch (Exception ex) {
            NmsLogMgr.MISCERR.fail("FaultMgr: alarm operation " + operation + " on " + alert.getEntity() + " not sent to probe " + region, ex);
        }
    }

    /** The stored alert of entity, or null. */
    static Alert load(String entity) throws SQLException {
        try (PreparedStatement ps = con().prepareStatement("SELECT ID, WHO, CREATETIME, PROPS, EVENTPROPS FROM Alert WHERE ENTITY=?")) {
            ps.setString(1, entity);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Alert a = new Alert();
                a.props = fromText(rs.getString("PROPS"));
                a.eventProps = fromText(rs.getString("EVENTPROPS"));
                a.props.setProperty("entity", entity);
                a.props.setProperty("id", String.valueOf(rs.getLong("ID")));
                a.props.setProperty("createTime", String.valueOf(rs.getLong("CREATETIME")));
                a.setWho(rs.getString("WHO"));
                return a;
            }
        }
    }

    private static Connection con() throws SQLException {
        return ConnectionPool.getInstance().getConnection();
    }

    private static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The properties as text (the PROPS columns of Alert and Event). */
    public static String toText(Properties p) {
        StringWriter w = new StringWriter();
        try {
            p.store(w, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return w.toString();
    }

    static Properties fromText(String s) {
        Properties p = new Properties();
        if (s != null) {
            try {
                p.load(new StringReader(s));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return p;
    }
}
