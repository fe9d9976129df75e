// Stand-in for the host platform class com.adventnet.nms.topodb.Node: not the vendor code. Device MO; its networks are the properties parentNet and parentNets (comma-separated).
package com.adventnet.nms.topodb;

import java.util.Vector;

public class Node extends ManagedObject {

    private static final long serialVersionUID = 1L;

    /** Names of the networks this node belongs to (parentNets list, plus parentNet). */
    public Vector getParentNets() {
        Vector v = new Vector();
        String list = getUserProperty("parentNets");
        if (list != null) {
            for (String s : list.split(",")) {
                if (!s.trim().isEmpty() && !v.contains(s.trim())) {
                    v.add(s.trim());
                }
            }
        }
        String net = getUserProperty("parentNet");
        if (net != null && !v.contains(net)) {
            v.add(net);
        }
        return v;
    }
}
