// Stand-in for the host platform class com.adventnet.nms.mapdb.MapAPI: not the vendor code. Maps and symbols kept in tables MapDB (MAPNAME, PROPS) and MapSymbol (MAPNAME, NAME, PROPS).
package com.adventnet.nms.mapdb;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.fe.common.NmsTreeAPI;
import com.adventnet.nms.fe.common.PanelTreeNode;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * PROPS columns hold java.util.Properties text. A map whose properties name a "parentNode" also gets a UI tree
 * node (id = map name, MODULE-NAME "MapDB") under that node; deleteMap removes it with the map and its symbols.
 */
public class MapAPI {

    public MapAPI() {
    }

    public boolean doesTheMapExist(String mapName) {
        try (PreparedStatement ps = connection().prepareStatement("SELECT 1 FROM MapDB WHERE MAPNAME = ?")) {
            ps.setString(1, mapName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read map " + mapName + ": " + e.getMessage(), e);
        }
    }

    /** Creates the map; false when a map of that name exists already. */
    public boolean addMap(String mapName, Properties props) {
        boolean created = update("INSERT INTO MapDB (MAPNAME, PROPS) VALUES (?, ?) ON CONFLICT (MAPNAME) DO NOTHING", mapName, text(props)) == 1;
        if (created && props != null && props.getProperty("parentNode") != null) {
            PanelTreeNode node = new PanelTreeNode(mapName);
            Properties p = new Properties();
            p.putAll(props);
            p.setProperty("MODULE-NAME", "MapDB");
            p.setProperty("TREE-NAME", props.getProperty("label", mapName));
            node.setParent(props.getProperty("parentNode"));
            node.setPanelProperties(p);
            new NmsTreeAPI().insertNode(node);
        }
        return created;
    }

    public void deleteMap(String mapName) {
        update("DELETE FROM MapSymbol WHERE MAPNAME = ?", mapName);
        if (update("DELETE FROM MapDB WHERE MAPNAME = ?", mapName) > 0) {
            new NmsTreeAPI().removeNode(mapName, "All", false);
        }
    }

    /** Adds (or replaces) the symbol named by the "name" property on an existing map. */
    public void addSymbol(String mapName, Properties props) {
        String name = props.getProperty("name");
        if (name == null || !doesTheMapExist(mapName)) {
            throw new IllegalArgumentException("Cannot add symbol " + name + " to map " + mapName);
        }
        update("INSERT INTO MapSymbol (MAPNAME, NAME, PROPS) VALUES (?, ?, ?) ON CONFLICT (MAPNAME, NAME) DO UPDATE SET PROPS = EXCLUDED.PROPS",
                mapName, name, text(props));
    }

    public void deleteSymbol(String mapName, String symbolName) {
        update("DELETE FROM MapSymbol WHERE MAPNAME = ? AND NAME = ?", mapName, symbolName);
    }

    private static String text(Properties p) {
        StringWriter w = new StringWriter();
        try {
            (p != null ? p : new Properties()).store(w, null);
        } catch (java.io.IOException e) {
            // a StringWriter does not fail
        }
        return w.toString();
    }

    private static int update(String sql, String... binds) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++) {
                ps.setString(i + 1, binds[i]);
            }
            return ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Map store failed (" + sql + "): " + e.getMessage(), e);
        }
    }

    /** The pool's shared autocommit connection (not closed here). */
    private static Connection connection() throws Exception {
        return ConnectionPool.getInstance().getConnection();
    }
}
