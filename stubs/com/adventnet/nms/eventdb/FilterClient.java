// Stand-in for the host platform interface com.adventnet.nms.eventdb.FilterClient: not the vendor code. Event/alert filter plug-in called by EventMgr for every new event and the alert it raises.
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;

public interface FilterClient {

    void init();

    /** Returns the event to keep (null drops it). */
    Event filter(Event event);

    /** Returns the alert to keep (null drops it). */
    Alert filter(Alert alert);
}
