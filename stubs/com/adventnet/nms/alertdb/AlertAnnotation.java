// Stand-in for the host platform class com.adventnet.nms.alertdb.AlertAnnotation: not the vendor code. A note on an alert, stored by FaultMgr.addAnnotation in table AlertAnnotation.
package com.adventnet.nms.alertdb;

import java.io.Serializable;

public class AlertAnnotation implements Serializable {

    private static final long serialVersionUID = 1L;
    String entity;
    String notes;
    String who;

    public AlertAnnotation() {
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setWho(String who) {
        this.who = who;
    }
}
