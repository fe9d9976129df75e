// Stand-in for the host platform interface com.adventnet.nms.topodb.TopoActionListener: not the vendor code. Told of every MO add/update/delete by TopoAPI.
package com.adventnet.nms.topodb;

public interface TopoActionListener {

    void update(TopoNotificationEvent evt);
}
