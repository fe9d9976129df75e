// Stand-in for the host platform class com.adventnet.nms.fe.common.PanelTreeNode: not the vendor code. A UI tree node to insert through NmsTreeAPI (id, parent id, panel properties, position).
package com.adventnet.nms.fe.common;

import java.io.Serializable;
import java.util.Properties;

public class PanelTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    final String nodeId;
    String parent;
    Properties panelProperties = new Properties();
    int nodeIndex;

    public PanelTreeNode(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setParent(String parent) { this.parent = parent; }

    public void setPanelProperties(Properties p) { this.panelProperties = p != null ? p : new Properties(); }

    public void setNodeIndex(int index) { this.nodeIndex = index; }
}
