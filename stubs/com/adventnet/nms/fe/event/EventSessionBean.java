// Stand-in for the host platform class com.adventnet.nms.fe.event.EventSessionBean: not the vendor code. Event custom views stored in table CustomView (MODULE 'Events'; columns, view properties and match criteria as text).
package com.adventnet.nms.fe.event;

import com.adventnet.nms.fe.alert.AlertSessionBean;

/** createCustomView as AlertSessionBean's, for the event views. */
public class EventSessionBean extends AlertSessionBean {

    EventSessionBean() {
        super("Events");
    }
}
