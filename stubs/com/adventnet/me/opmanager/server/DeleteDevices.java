// Stand-in for the host platform class com.adventnet.me.opmanager.server.DeleteDevices: not the vendor code. Deletes named devices with their sub-objects from the topology store.
package com.adventnet.me.opmanager.server;

import com.adventnet.nms.topodb.TopoAPI;

public class DeleteDevices {

    public DeleteDevices() {
    }

    public void delete(String[] names) {
        TopoAPI api = new TopoAPI();
        for (String name : names) {
            if (name != null && !name.trim().isEmpty()) {
                api.deleteObjectAndSubElements(name.trim());
            }
        }
    }
}
