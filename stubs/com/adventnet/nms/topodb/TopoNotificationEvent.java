// Stand-in for the host platform class com.adventnet.nms.topodb.TopoNotificationEvent: not the vendor code. One MO change as passed to TopoActionListener.update.
package com.adventnet.nms.topodb;

import java.util.Vector;

public class TopoNotificationEvent {

    private final String updateType;
    private final ManagedObject oldMO;
    private final ManagedObject newMO;
    private final Vector modifiedKeys;

    /** updateType: "Added", "Deleted", "Property Update", "Status Update" or "Manage Update". */
    public TopoNotificationEvent(String updateType, ManagedObject oldMO, ManagedObject newMO, Vector modifiedKeys) {
        this.updateType = updateType;
        this.oldMO = oldMO;
        this.newMO = newMO;
        this.modifiedKeys = modifiedKeys != null ? modifiedKeys : new Vector();
    }

    public ManagedObject getNewManagedObject() { return newMO; }

    public ManagedObject getOldManagedObject() { return oldMO; }

    public String getUpdateType() { return updateType; }

    public Vector getModifiedPropertyKeys() { return modifiedKeys; }
}
