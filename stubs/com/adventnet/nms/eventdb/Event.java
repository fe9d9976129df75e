// Stand-in for the host platform class com.adventnet.nms.eventdb.Event: not the vendor code. An event record as a property bag (id, entity, source, category, severity, text, time, user keys such as ALARMCODE), stored by EventMgr in table Event.
package com.adventnet.nms.eventdb;

import java.io.Serializable;
import java.util.Properties;

public class Event implements Serializable {

    private static final long serialVersionUID = 1L;
    private Properties props = new Properties();

    public Event() {
    }

    /** Entity key; the source when no entity was given. */
    public String getEntity() {
        String e = props.getProperty("entity");
        return e != null ? e : props.getProperty("source");
    }

    /** A copy of all fields. */
    public Properties getProperties() {
        Properties p = new Properties();
        p.putAll(props);
        return p;
    }

    public void setProperties(Properties p) {
        props = new Properties();
        if (p != null) {
            props.putAll(p);
        }
    }

    public String toString() {
        return "Event" + props;
    }
}
