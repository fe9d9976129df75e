// Stand-in for the host platform class com.adventnet.nms.fe.common.NmsTreeAPI: not the vendor code. UI navigation tree kept in table TreeNode (USERNAME, NODEID, PARENTID, NODEINDEX, PROPS).
package com.adventnet.nms.fe.common;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.XMLNode;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Nodes inserted by insertNode belong to the common tree of user "All", which every user sees; getTree returns a
 * node as XMLNode "NODE" whose attributes are NODEID, PARENT (when it has one) and its panel properties, with its
 * child nodes in NODEINDEX order.
 */
public class NmsTreeAPI {

    private static final String ALL = "All";

    public NmsTreeAPI() {
    }

    public boolean nodeExist(String user, String nodeId) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT 1 FROM TreeNode WHERE NODEID = ? AND USERNAME IN (?, ?)")) {
            ps.setString(1, nodeId);
            ps.setString(2, user);
            ps.setString(3, ALL);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read tree node " + nodeId + ": " + e.getMessage(), e);
        }
    }

    /** Adds the node (or replaces the node of the same id) in the common tree. */
    public void insertNode(PanelTreeNode node) {
        try (PreparedStatement ps = connection().prepareStatement(
                "INSERT INTO TreeNode (USERNAME, NODEID, PARENTID, NODEINDEX, PROPS) VALUES (?, ?, ?, ?, ?) ON CONFLICT (USERNAME, NODEID)"
                + " DO UPDATE SET PARENTID = EXCLUDED.PARENTID, NODEINDEX = EXCLUDED.NODEINDEX, PROPS = EXCLUDED.PROPS")) {
            StringWriter w = new StringWriter();
            node.panelProperties.store(w, null);
            ps.setString(1, ALL);
            ps.setString(2, node.nodeId);
            ps.setString(3, node.parent);
            ps.setInt(4, node.nodeIndex);
            ps.setString(5, w.toString());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot insert tree node " + node.nodeId + ": " + e.getMessage(), e);
        }
    }

    /** The node and its sub-tree as the user sees it, or null when there is no such node. */
    public XMLNode getTree(String user, String nodeId) {
        Map<String, String[]> rows = new HashMap<>(); // id -> {parent, props}
        Map<String, List<String>> kids = new HashMap<>();
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT NODEID, PARENTID, PROPS FROM TreeNode WHERE USERNAME IN (?, ?) ORDER BY NODEINDEX, NODEID")) {
            ps.setString(1, user);
            ps.setString(2, ALL);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String id = rs.getString(1);
                    if (rows.put(id, new String[] {rs.getString(2), rs.getString(3)}) == null && rs.getString(2) != null) {
                        kids.computeIfAbsent(rs.getString(2), k -> new ArrayList<>()).add(id);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read tree node " + nodeId + ": " + e.getMessage(), e);
        }
        return rows.containsKey(nodeId) ? build(nodeId, rows, kids, new ArrayList<>()) : null;
    }

    private static XMLNode build(String id, Map<String, String[]> rows, Map<String, List<String>> kids, List<String> seen) {
        seen.add(id);
        XMLNode n = new XMLNode("NODE");
        Properties p = new Properties();
        try {
            p.load(new StringReader(rows.get(id)[1] == null ? "" : rows.get(id)[1]));
        } catch (IOException e) {
            // a StringReader does not fail
        }
        for (String k : p.stringPropertyNames()) {
            n.setAttribute(k, p.getProperty(k));
        }
        n.setAttribute("NODEID", id);
        n.setAttribute("PARENT", rows.get(id)[0]);
        for (String kid : kids.getOrDefault(id, new ArrayList<>())) {
            if (!seen.contains(kid)) {
                n.addChildNode(build(kid, rows, kids, seen));
            }
        }
        return n;
    }

    /** Removes the node (and its descendants when recursive); user "All" removes it from every user's tree. */
    public void removeNode(String nodeId, String user, boolean recursive) {
        List<String> ids = new ArrayList<>();
        ids.add(nodeId);
        if (recursive) {
            XMLNode tree = getTree(user, nodeId);
            if (tree != null) {
                collect(tree, ids);
            }
        }
        try (PreparedStatement ps = connection().prepareStatement(
                "DELETE FROM TreeNode WHERE NODEID = ANY(?) AND (USERNAME = ? OR ? = ?)")) {
            ps.setArray(1, ps.getConnection().createArrayOf("varchar", ids.toArray()));
            ps.setString(2, user);
            ps.setString(3, user);
            ps.setString(4, ALL);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot remove tree node " + nodeId + ": " + e.getMessage(), e);
        }
    }

    private static void collect(XMLNode n, List<String> ids) {
        for (Object o : n.getChildNodes()) {
            ids.add((String) ((XMLNode) o).getAttribute("NODEID"));
            collect((XMLNode) o, ids);
        }
    }

    /** The pool's shared autocommit connection (not closed here). */
    private static Connection connection() throws Exception {
        return ConnectionPool.getInstance().getConnection();
    }
}
