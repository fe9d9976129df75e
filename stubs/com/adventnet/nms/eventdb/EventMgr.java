// Stand-in for the host platform class com.adventnet.nms.eventdb.EventMgr: not the vendor code. Event pipeline: runs the filters named in server parameter EVENT_FILTERS, stores events (table Event) and the alerts they raise (FaultMgr).
package com.adventnet.nms.eventdb;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

public class EventMgr {

    /** conf/server.properties key: comma-separated FilterClient class names. */
    private static final String FILTERS_KEY = "EVENT_FILTERS";

    private static final FaultMgr FAULT_MGR = new FaultMgr();
    private static Vector<FilterClient> filters = null;

    public static FaultMgr getFaultMgr() {
        return FAULT_MGR;
    }

    /** Instantiates, init()s and registers the configured filters once (the host calls it at start; addEvent too). */
    public static synchronized void initFilters() {
        if (filters != null) {
            return;
        }
        filters = new Vector<>();
        String names = NmsUtil.getParameter(FILTERS_KEY);
        if (names == null) {
            return;
        }
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            try {
                FilterClient f = (FilterClient) Class.forName(name).getDeclaredConstructor().newInstance();
                f.init();
                filters.add(f);
            } catch (Throwable t) {
                NmsLogMgr.MISCERR.fail("EventMgr: cannot load filter " + name, t);
            }
        }
    }

    /**
     * A new event: every filter's filter(Event), then store it (its "id" is set), then the alert of its entity
     * through every filter's filter(Alert), then store that alert. Returns the stored event or null if a filter dropped it.
     */
    public static Event addEvent(Event event) throws SQLException {
        initFilters();
        for (FilterClient f : filters) {
            try {
                event = f.filter(event);
            } catch (RuntimeException e) {
                NmsLogMgr.MISCERR.fail("EventMgr: filter " + f.getClass().getName() + " failed on an event", e);
            }
            if (event == null) {
                return null;
            }
        }
        Properties p = event.getProperties();
        if (p.getProperty("entity") == null && p.getProperty("source") != null) {
            p.setProperty("entity", p.getProperty("source"));
        }
        if (p.getProperty("time") == null) {
            p.setProperty("time", String.valueOf(System.currentTimeMillis()));
        }
        p.remove("id");
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(
                "INSERT INTO Event (ENTITY, SOURCE, CATEGORY, SEVERITY, TEXT, TTIME, PROPS) VALUES (?,?,?,?,?,?,?) RETURNING ID")) {
            ps.setString(1, p.getProperty("entity"));
            ps.setString(2, p.getProperty("source"));
            ps.setString(3, p.getProperty("category"));
            try {
                ps.setInt(4, Integer.parseInt(p.getProperty("severity", "").trim()));
            } catch (NumberFormatException e) {
                ps.setNull(4, Types.INTEGER);
            }
            ps.setString(5, p.getProperty("text"));
            long time;
            try {
                time = Long.parseLong(p.getProperty("time").trim());
            } catch (NumberFormatException e) {
                time = System.currentTimeMillis();
            }
            ps.setLong(6, time);
            ps.setString(7, FaultMgr.toText(p));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                p.setProperty("id", String.valueOf(rs.getLong(1)));
            }
        }
        event.setProperties(p);
        if (event.getEntity() == null) {
            return event;
        }
        Alert alert = new Alert(event);
        for (FilterClient f : filters) {
            try {
                alert = f.filter(alert);
            } catch (RuntimeException e) {
                NmsLogMgr.MISCERR.fail("EventMgr: filter " + f.getClass().getName() + " failed on an alert", e);
            }
            if (alert == null) {
                return event;
            }
        }
        FAULT_MGR.updateAlert(alert, "system", true, false);
        return event;
    }
}
