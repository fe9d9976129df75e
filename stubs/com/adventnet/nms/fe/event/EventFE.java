// Stand-in for the host platform class com.adventnet.nms.fe.event.EventFE: not the vendor code. Hands out the event-view session bean (views in table CustomView) once the fault module (AlertAPI) is registered.
package com.adventnet.nms.fe.event;

import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.util.NmsUtil;

public class EventFE {

    private static final EventSessionBean SESSION = new EventSessionBean();

    public static EventSessionBean getEventSession() throws ModuleNotInitializedException {
        if (NmsUtil.getAPI("AlertAPI") == null) {
            throw new ModuleNotInitializedException("Event module not initialized");
        }
        return SESSION;
    }
}
