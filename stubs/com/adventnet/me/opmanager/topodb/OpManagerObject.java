// Stand-in for the host platform class com.adventnet.me.opmanager.topodb.OpManagerObject: not the vendor code. The product's device MO (an SnmpNode); category and debounceCount are stored properties.
package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.SnmpNode;

public class OpManagerObject extends SnmpNode {

    private static final long serialVersionUID = 1L;

    public String getCategory() {
        return getUserProperty("category");
    }

    public int getDebounceCount() {
        return getInt("debounceCount");
    }
}
