// Stand-in for the host platform class com.adventnet.nms.util.XMLNode: not the vendor code. A generic XML-like tree node (name, attributes, children) used by the topology and tree APIs.
package com.adventnet.nms.util;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class XMLNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String nodeName;
    private final Hashtable attributes = new Hashtable();
    private final Vector children = new Vector();

    public XMLNode(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() { return nodeName; }

    public Hashtable getAttributeList() { return attributes; }

    public Object getAttribute(String name) { return attributes.get(name); }

    /** A null value removes the attribute. */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public Vector getChildNodes() { return children; }

    public void addChildNode(XMLNode child) { children.add(child); }

    public boolean isLeaf() { return children.isEmpty(); }

    public String toString() {
        return "<" + nodeName + " " + attributes + (isLeaf() ? "/>" : ">" + children + "</" + nodeName + ">");
    }
}
