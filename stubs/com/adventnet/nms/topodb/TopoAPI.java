// Stand-in for the host platform class com.adventnet.nms.topodb.TopoAPI: not the vendor code. Topology store in PostgreSQL (ManagedObject + TOPOUSERPROPS + per-class tables); in memory: locks and listeners.
package com.adventnet.nms.topodb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.XMLNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Columns of table ManagedObject: NAME, CLASSNAME (the Java class the object is rebuilt as), TYPE, DISPLAYNAME,
 * MOID, PROBEID, SITEID, STATUS, MANAGED; every other property is a TOPOUSERPROPS row (NAME, PROPNAME, PROPVAL),
 * except the properties CLASS_TABLES maps to columns of a table of their class (RegionalServerInfo: startID ->
 * STARTID, isInstallation -> FRESHINST). The store holds no object in memory: every read rebuilds fresh objects.
 * Sub-elements of an MO are the MOs whose parentKey, parentNet or parentNode is its name, or whose comma-separated
 * parentNets lists it. State shared by all instances: listeners and locks.
 */
public class TopoAPI {

    private static final String[] PROPS = {"name", "type", "displayName", "moID", "probeID", "siteID", "status", "managed"};
    private static final String[] COLS = {"NAME", "TYPE", "DISPLAYNAME", "MOID", "PROBEID", "SITEID", "STATUS", "MANAGED"};
    /** {classname, table, property, column, property, column ...}; the table's key column is NAME. */
    private static final String[][] CLASS_TABLES = {{"RegionalServerInfo", "RegionalServerInfo", "startID", "STARTID", "isInstallation", "FRESHINST"}};
    /** Width of the MOID range of a server: the distance between the start IDs Central gives its probes. */
    private static final long ID_RANGE = 10000000000L;
    private static final Set<String> STATUS_KEYS = new HashSet<>(Arrays.asList("status", "ifAdminStatus", "ifOperStatus"));

    private static final Vector<TopoActionListener> actionListeners = new Vector<>();
    private static final Vector<TopoListener> topoListeners = new Vector<>();
    private static final Map<String, Object[]> locks = new LinkedHashMap<>(); // name -> {owner Thread, expiry Long}

    public TopoAPI() {
    }

    // ---------------------------------------------------------------- listeners

    public void addTopoActionListener(TopoActionListener l) {
        if (!actionListeners.contains(l)) {
            actionListeners.add(l);
        }
    }

    public void removeTopoActionListener(TopoActionListener l) {
        actionListeners.remove(l);
    }

    public void addTopoListener(TopoListener l) {
        if (!topoListeners.contains(l)) {
            topoListeners.add(l);
        }
    }

    public void removeTopoListener(TopoListener l) {
        topoListeners.remove(l);
    }

    // ---------------------------------------------------------------- reads

    /** The stored object rebuilt as its stored class, or null. */
    public ManagedObject getByName(String name) {
        if (name == null) {
            return null;
        }
        return db("read " + name, false, c -> byName(c, name));
    }

    private static ManagedObject byName(Connection c, String name) throws SQLException {
        List<ManagedObject> l = load(c, " WHERE NAME = ?", new Object[] {name});
        return l.isEmpty() ? null : l.get(0);
    }

    /** Objects of that class (simple or full name of the class or a superclass) whose properties equal all of match. */
    public Vector getObjects(String className, Properties match) {
        Vector v = new Vector();
        for (ManagedObject mo : find(match)) {
            if (isOfClass(mo, className)) {
                v.add(mo);
            }
        }
        return v;
    }

    /** Names of the objects whose properties equal all of match (flag not used). */
    public Vector getObjectNamesWithProps(Properties match, boolean flag) {
        Vector v = new Vector();
        for (ManagedObject mo : find(match)) {
            v.add(mo.getName());
        }
        return v;
    }

    /** Names of the Node objects that belong to the network. */
    public Vector getNodesOfNetwork(String network) {
        Vector v = new Vector();
        for (ManagedObject mo : db("read " + network, false, c -> load(c, " WHERE NAME = ANY(?)", new Object[] {children(c, network)}))) {
            if (mo instanceof Node && ((Node) mo).getParentNets().contains(network)) {
                v.add(mo.getName());
            }
        }
        return v;
    }

    /** Names of the IpAddress objects of the network. */
    public Vector getInterfacesOfNetwork(String network) {
        Vector v = new Vector();
        for (ManagedObject mo : db("read " + network, false, c -> load(c, " WHERE NAME = ANY(?)", new Object[] {children(c, network)}))) {
            if (mo instanceof IpAddress && network.equals(((IpAddress) mo).getParentNet())) {
                v.add(mo.getName());
            }
        }
        return v;
    }

    // ---------------------------------------------------------------- locks

    /** getByName plus a lock on the name (waits up to the lock timeout); null when there is no such object. */
    public ManagedObject checkOut(String name) {
        if (getByName(name) == null) {
            return null;
        }
        acquire(name, DBServer.topodb.getLockTimeout());
        return getByName(name);
    }

    /** Locks the name for the calling thread, waiting up to timeout ms for another thread's lock to go or expire. */
    public void lock(ManagedObject mo, int mode, int timeout) {
        acquire(mo.getName(), timeout);
    }

    private static void acquire(String name, long timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (locks) {
            while (true) {
                long now = System.currentTimeMillis();
                Object[] l = locks.get(name);
                if (l == null || l[0] == Thread.currentThread() || (Long) l[1] <= now) {
                    locks.put(name, new Object[] {Thread.currentThread(), now + DBServer.topodb.getLockTimeout()});
                    return;
                }
                if (now >= deadline) {
                    throw new IllegalStateException("Lock timed out for " + name);
                }
                try {
                    locks.wait(Math.min(deadline, (Long) l[1]) - now);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while locking " + name);
                }
            }
        }
    }

    private static void release(String name, boolean anyOwner) {
        synchronized (locks) {
            Object[] l = locks.get(name);
            if (l != null && (anyOwner || l[0] == Thread.currentThread())) {
                locks.remove(name);
                locks.notifyAll();
            }
        }
    }

    // ---------------------------------------------------------------- writes

    /** Inserts a new object; a moID <= 0 gets a new MOID (registered in MANAGEDOBJECTID), probe/site ids default to DBServer's. */
    public void addObject(ManagedObject mo) {
        String name = mo.getName();
        if (name == null) {
            throw new IllegalArgumentException("ManagedObject without name");
        }
        if (mo.getProbeID() <= 0 && DBServer.topodb.probeID > 0) {
            mo.setProbeID(DBServer.topodb.probeID);
        }
        if (mo.getSiteID() <= 0 && DBServer.topodb.siteID > 0) {
            mo.setSiteID(DBServer.topodb.siteID);
        }
        synchronized (TopoAPI.class) {
            db("add " + name, true, c -> {
                if (mo.getMoID() <= 0) {
                    long id;
                    // this server's range: from its probe ID (0 on Central), ID_RANGE wide, as Central hands each probe one
                    long first = Math.max(DBServer.topodb.probeID, 0);
                    long last = first + ID_RANGE - 1;
                    try (ResultSet rs = query(c, "SELECT GREATEST(?, (SELECT COALESCE(MAX(MOID),0) FROM ManagedObject WHERE MOID BETWEEN ? AND ?),"
                            + " (SELECT COALESCE(MAX(MOID),0) FROM MANAGEDOBJECTID WHERE MOID BETWEEN ? AND ?)) + 1",
                            new Object[] {first, first, last, first, last})) {
                        rs.next();
                        id = rs.getLong(1);
                    }
                    update(c, "INSERT INTO MANAGEDOBJECTID (MOID) VALUES (?)", id);
                    mo.setMoID(id);
                }
                write(c, mo, true);
                return null;
            });
        }
        fire("Added", null, mo, new Vector());
    }

    /** Writes the object back; notify = tell listeners; release = drop the caller's lock on it. */
    public void updateObject(ManagedObject mo, boolean notify, boolean release) {
        try {
            ManagedObject old = db("update " + mo.getName(), true, c -> {
                ManagedObject o = byName(c, mo.getName());
                if (o == null) {
                    throw new IllegalStateException("No such ManagedObject: " + mo.getName());
                }
                write(c, mo, false);
                return o;
            });
            if (notify) {
                notifyUpdate(old, mo);
            }
        } finally {
            if (release) {
                release(mo.getName(), false);
            }
        }
    }

    public void updateObject(ManagedObject mo, boolean notify) {
        updateObject(mo, notify, true);
    }

    /** Writes the object's current properties back and notifies; false when it is not stored. */
    public boolean refreshObject(ManagedObject mo) {
        if (getByName(mo.getName()) == null) {
            return false;
        }
        updateObject(mo, true, true);
        return true;
    }

    public void setManaged(String name, boolean managed) {
        ManagedObject mo = existing(name);
        mo.setManaged(managed);
        updateObject(mo, true, false);
    }

    public void setManagedAll(Network network, boolean managed) {
        String net = network.getName();
        Vector names = getNodesOfNetwork(net);
        names.addAll(getInterfacesOfNetwork(net));
        setManaged(net, managed);
        for (Object n : names) {
            setManaged((String) n, managed);
        }
    }

    public void updateStatus(String name, int status) {
        ManagedObject mo = existing(name);
        if (mo.getStatus() != status) {
            mo.setStatusChangeTime(System.currentTimeMillis());
        }
        mo.set("status", status);
        updateObject(mo, true, false);
    }

    /** Deletes the object (and its sub-elements when subElements); nothing happens when it is not stored. */
    public void deleteObject(ManagedObject mo, boolean subElements, boolean release) {
        delete(mo.getName(), subElements ? -1 : 0, false);
    }

    public void deleteObjectAndSubElements(String name) {
        delete(name, -1, true);
    }

    /** level: how many levels of sub-elements go too. */
    public void deleteObjectAndSubElements(String name, int level) {
        delete(name, level, true);
    }

    /** Deletes every object whose properties equal all of match (not their sub-elements). */
    public void deleteObjects(Object unused, Properties match) {
        for (ManagedObject mo : find(match)) {
            delete(mo.getName(), 0, false);
        }
    }

    // ---------------------------------------------------------------- internals

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /** Runs work on a connection of RelationalAPI (in one transaction when tx); SQL failures become IllegalStateException. */
    private static <T> T db(String what, boolean tx, Work<T> work) {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(!tx);
            T result = work.run(c);
            if (tx) {
                c.commit();
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException("Topology store cannot " + what + ": " + e.getMessage(), e);
        }
    }

    private ManagedObject existing(String name) {
        ManagedObject mo = getByName(name);
        if (mo == null) {
            throw new IllegalStateException("No such ManagedObject: " + name);
        }
        return mo;
    }

    private static String[] classTable(String classname) {
        for (String[] t : CLASS_TABLES) {
            if (t[0].equals(classname)) {
                return t;
            }
        }
        return null;
    }

    /** True when key is kept in a ManagedObject column or in a column of one of the class tables. */
    private static boolean isColumnProp(String key, String[]... tables) {
        if (Arrays.asList(PROPS).contains(key)) {
            return true;
        }
        for (String[] t : tables) {
            for (int i = 2; t != null && i < t.length; i += 2) {
                if (t[i].equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isOfClass(ManagedObject mo, String className) {
        if (className == null || className.equals(mo.getClassname())) {
            return true;
        }
        for (Class c = mo.getClass(); c != null; c = c.getSuperclass()) {
            if (className.equals(c.getSimpleName()) || className.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Objects matching all entries of match: column keys and user properties filtered in SQL, then all keys in Java. */
    private List<ManagedObject> find(Properties match) {
        StringBuilder where = new StringBuilder(" WHERE 1=1");
        List<Object> binds = new ArrayList<>();
        Map<String, String> m = strings(match);
        for (Map.Entry<String, String> en : m.entrySet()) {
            String key = en.getKey();
            int i = Arrays.asList(PROPS).indexOf(key);
            if (i >= 0) {
                try {
                    binds.add(typed(COLS[i], en.getValue()));
                } catch (NumberFormatException e) {
                    return new ArrayList<>();
                }
                where.append(" AND ").append(COLS[i]).append(" = ?");
            } else if (!isColumnProp(key, CLASS_TABLES) && !key.equals("classname")) {
                where.append(" AND NAME IN (SELECT NAME FROM TOPOUSERPROPS WHERE PROPNAME = ? AND PROPVAL = ?)");
                binds.add(key);
                binds.add(en.getValue());
            }
        }
        List<ManagedObject> out = new ArrayList<>();
        for (ManagedObject mo : db("search", false, c -> load(c, where.toString(), binds.toArray()))) {
            Map<String, String> p = strings(mo.getProperties());
            boolean ok = true;
            for (Map.Entry<String, String> e : m.entrySet()) {
                ok &= e.getValue().equals(p.get(e.getKey()));
            }
            if (ok) {
                out.add(mo);
            }
        }
        return out;
    }

    /** Every entry as strings (callers may put non-String values into Properties). */
    private static Map<String, String> strings(Properties p) {
        Map<String, String> m = new LinkedHashMap<>();
        if (p != null) {
            for (Map.Entry<Object, Object> e : p.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    m.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
        }
        return m;
    }

    private static Object typed(String col, String val) {
        switch (col) {
            case "MOID":
            case "PROBEID":
            case "SITEID":
                return Long.valueOf(val.trim());
            case "STATUS":
                return Integer.valueOf(val.trim());
            case "MANAGED":
                return Boolean.valueOf(val.trim());
            default:
                return val;
        }
    }

    /** Rebuilds the objects of the ManagedObject rows selected by where (binds apply to each statement). */
    private static List<ManagedObject> load(Connection c, String where, Object[] binds) throws SQLException {
        Map<String, Properties> props = new LinkedHashMap<>();
        Map<String, String> impl = new LinkedHashMap<>();
        String sub = " WHERE NAME IN (SELECT NAME FROM ManagedObject" + where + ")";
        try (ResultSet rs = query(c, "SELECT * FROM ManagedObject" + where + " ORDER BY MOID", binds)) {
            while (rs.next()) {
                Properties p = new Properties();
                for (int i = 0; i < COLS.length; i++) {
                    Object v = rs.getObject(COLS[i]);
                    if (v != null) {
                        p.setProperty(PROPS[i], String.valueOf(v));
                    }
                }
                props.put(rs.getString("NAME"), p);
                impl.put(rs.getString("NAME"), rs.getString("CLASSNAME"));
            }
        }
        if (props.isEmpty()) {
            return new ArrayList<>();
        }
        try (ResultSet rs = query(c, "SELECT NAME, PROPNAME, PROPVAL FROM TOPOUSERPROPS" + sub, binds)) {
            while (rs.next()) {
                Properties p = props.get(rs.getString(1));
                if (p != null && rs.getString(3) != null) {
                    p.setProperty(rs.getString(2), rs.getString(3));
                }
            }
        }
        for (String[] t : CLASS_TABLES) {
            try (ResultSet rs = query(c, "SELECT * FROM " + t[1] + sub, binds)) {
                while (rs.next()) {
                    Properties p = props.get(rs.getString("NAME"));
                    for (int i = 2; p != null && i < t.length; i += 2) {
                        Object v = rs.getObject(t[i + 1]);
                        if (v != null) {
                            p.setProperty(t[i], String.valueOf(v));
                        }
                    }
                }
            }
        }
        List<ManagedObject> out = new ArrayList<>();
        for (Map.Entry<String, Properties> e : props.entrySet()) {
            ManagedObject mo;
            try {
                mo = (ManagedObject) Class.forName(impl.get(e.getKey())).getDeclaredConstructor().newInstance();
            } catch (Exception | LinkageError ex) {
                mo = new ManagedObject();
            }
            mo.setName(e.getKey());
            mo.setProperties(e.getValue());
            out.add(mo);
        }
        return out;
    }

    private static ResultSet query(Connection c, String sql, Object[] binds) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        ps.closeOnCompletion();
        bind(c, ps, binds);
        return ps.executeQuery();
    }

    private static int update(Connection c, String sql, Object... binds) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(c, ps, binds);
            return ps.executeUpdate();
        }
    }

    private static void bind(Connection c, PreparedStatement ps, Object[] binds) throws SQLException {
        for (int i = 0; i < binds.length; i++) {
            ps.setObject(i + 1, binds[i] instanceof String[] ? c.createArrayOf("varchar", (String[]) binds[i]) : binds[i]);
        }
    }

    /** Inserts or updates the object's rows on c (no commit). */
    private static void write(Connection c, ManagedObject mo, boolean insert) throws SQLException {
        String name = mo.getName();
        Object[] v = {mo.getClass().getName(), mo.getType(), mo.getDisplayName(), mo.getMoID(), mo.getProbeID(),
            mo.getSiteID(), mo.getStatus(), mo.getManaged(), name};
        if (insert) {
            update(c, "INSERT INTO ManagedObject (CLASSNAME, TYPE, DISPLAYNAME, MOID, PROBEID, SITEID, STATUS, MANAGED, NAME)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", v);
        } else {
            if (update(c, "UPDATE ManagedObject SET CLASSNAME = ?, TYPE = ?, DISPLAYNAME = ?, MOID = ?, PROBEID = ?, SITEID = ?,"
                    + " STATUS = ?, MANAGED = ? WHERE NAME = ?", v) == 0) {
                throw new IllegalStateException("No such ManagedObject: " + name);
            }
            update(c, "DELETE FROM TOPOUSERPROPS WHERE NAME = ?", name);
        }
        Map<String, String> p = strings(mo.getProperties());
        String[] t = classTable(mo.getClassname());
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO TOPOUSERPROPS (NAME, PROPNAME, PROPVAL) VALUES (?, ?, ?)")) {
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!isColumnProp(e.getKey(), t)) {
                    ps.setString(1, name);
                    ps.setString(2, e.getKey());
                    ps.setString(3, e.getValue());
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        }
        if (t != null) {
            StringBuilder cols = new StringBuilder("NAME");
            StringBuilder marks = new StringBuilder("?");
            StringBuilder set = new StringBuilder();
            List<Object> binds = new ArrayList<>();
            binds.add(name);
            for (int i = 2; i < t.length; i += 2) {
                String val = p.get(t[i]);
                if (val == null && t[i].equals("startID")) {
                    val = String.valueOf(mo.getMoID()); // STARTID is NOT NULL; a Region's startID is its MOID
                }
                if (val != null) {
                    cols.append(", ").append(t[i + 1]);
                    marks.append(", ?");
                    set.append(set.length() == 0 ? "" : ", ").append(t[i + 1]).append(" = EXCLUDED.").append(t[i + 1]);
                    binds.add(t[i + 1].equals("STARTID") ? (Object) Long.valueOf(val.trim()) : val);
                }
            }
            update(c, "INSERT INTO " + t[1] + " (" + cols + ") VALUES (" + marks + ") ON CONFLICT (NAME) DO "
                    + (set.length() == 0 ? "NOTHING" : "UPDATE SET " + set), binds.toArray());
        }
    }

    /** Names of the direct sub-elements of name. */
    private static String[] children(Connection c, String name) throws SQLException {
        List<String> out = new ArrayList<>();
        try (ResultSet rs = query(c, "SELECT DISTINCT NAME FROM TOPOUSERPROPS WHERE (PROPNAME IN ('parentKey', 'parentNet', 'parentNode')"
                + " AND PROPVAL = ?) OR (PROPNAME = 'parentNets' AND POSITION(? IN ',' || REPLACE(PROPVAL, ' ', '') || ',') > 0)",
                new Object[] {name, "," + name.replace(" ", "") + ","})) {
            while (rs.next()) {
                if (!name.equals(rs.getString(1))) {
                    out.add(rs.getString(1));
                }
            }
        }
        return out.toArray(new String[0]);
    }

    private static void collect(Connection c, String name, int depth, List<String> out) throws SQLException {
        if (out.contains(name)) {
            return;
        }
        out.add(name);
        if (depth != 0) {
            for (String child : children(c, name)) {
                collect(c, child, depth - 1, out);
            }
        }
    }

    /** Deletes name and its sub-elements down to depth levels (-1 = all); tells TopoListeners when bulk. */
    private void delete(String name, int depth, boolean bulk) {
        if (name == null) {
            return;
        }
        List<ManagedObject> old = db("delete " + name, true, c -> {
            if (byName(c, name) == null) {
                return new ArrayList<ManagedObject>();
            }
            List<String> names = new ArrayList<>();
            collect(c, name, depth, names);
            String[] arr = names.toArray(new String[0]);
            List<ManagedObject> gone = load(c, " WHERE NAME = ANY(?)", new Object[] {arr});
            update(c, "DELETE FROM TOPOUSERPROPS WHERE NAME = ANY(?)", (Object) arr);
            for (String[] t : CLASS_TABLES) {
                update(c, "DELETE FROM " + t[1] + " WHERE NAME = ANY(?)", (Object) arr);
            }
            update(c, "DELETE FROM ManagedObject WHERE NAME = ANY(?)", (Object) arr);
            return gone;
        });
        if (old.isEmpty()) {
            return;
        }
        for (ManagedObject mo : old) {
            release(mo.getName(), true);
        }
        if (bulk) {
            XMLNode root = new XMLNode("DELETE");
            XMLNode props = new XMLNode("PROPS");
            props.setAttribute("name", name);
            props.setAttribute("parentkey", name);
            root.addChildNode(props);
            if (depth >= 0) {
                XMLNode level = new XMLNode("LEVEL");
                level.setAttribute("level", String.valueOf(depth));
                root.addChildNode(level);
            }
            for (ManagedObject mo : old) {
                XMLNode data = new XMLNode("DATA");
                data.setAttribute("name", mo.getName());
                data.setAttribute("classname", mo.getClassname());
                root.addChildNode(data);
            }
            for (TopoListener l : topoListeners.toArray(new TopoListener[0])) {
                try {
                    l.deleteObject(root);
                } catch (Throwable t) {
                    NmsLogMgr.MISCERR.fail("TopoListener failed on the deletion of " + name, t);
                }
            }
        }
        for (ManagedObject mo : old) {
            fire("Deleted", mo, null, new Vector());
        }
    }

    /** Splits the changed keys into a Manage Update (managed, status), a Status Update and a Property Update. */
    private static void notifyUpdate(ManagedObject oldMO, ManagedObject newMO) {
        Map<String, String> o = strings(oldMO.getProperties());
        Map<String, String> n = strings(newMO.getProperties());
        Set<String> keys = new HashSet<>(o.keySet());
        keys.addAll(n.keySet());
        Vector manage = new Vector();
        Vector status = new Vector();
        Vector other = new Vector();
        for (String k : keys) {
            if (!String.valueOf(o.get(k)).equals(String.valueOf(n.get(k)))) {
                (k.equals("managed") ? manage : STATUS_KEYS.contains(k) ? status : other).add(k);
            }
        }
        if (!manage.isEmpty()) {
            status.remove("status");
            manage.add("status");
            fire("Manage Update", oldMO, newMO, manage);
        }
        if (!status.isEmpty()) {
            fire("Status Update", oldMO, newMO, status);
        }
        if (!other.isEmpty()) {
            fire("Property Update", oldMO, newMO, other);
        }
    }

    private static void fire(String type, ManagedObject oldMO, ManagedObject newMO, Vector keys) {
        TopoNotificationEvent evt = new TopoNotificationEvent(type, oldMO, newMO, keys);
        for (TopoActionListener l : actionListeners.toArray(new TopoActionListener[0])) {
            try {
                l.update(evt);
            } catch (Throwable t) {
                NmsLogMgr.MISCERR.fail("TopoActionListener failed on " + type + " of " + (newMO != null ? newMO : oldMO), t);
            }
        }
    }
}
