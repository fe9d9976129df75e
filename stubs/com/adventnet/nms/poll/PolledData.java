// Stand-in for the host platform class com.adventnet.nms.poll.PolledData: not the vendor code. A poll definition bean, stored by PollAPI in table PolledData.
package com.adventnet.nms.poll;

import java.io.Serializable;

public class PolledData implements Serializable {

    private static final long serialVersionUID = 1L;
    String name;
    String agent;
    String oid;
    String parentObj;
    String protocol;
    long id;
    long timeVal;
    boolean active;

    public PolledData() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setParentObj(String parentObj) {
        this.parentObj = parentObj;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Next poll time, epoch millis. */
    public void setTimeVal(long timeVal) {
        this.timeVal = timeVal;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String toString() {
        return name + "\t" + agent + "\t" + oid;
    }
}
