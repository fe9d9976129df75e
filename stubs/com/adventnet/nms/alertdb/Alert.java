// Stand-in for the host platform class com.adventnet.nms.alertdb.Alert: not the vendor code. An alarm as a property bag (entity, source, category, severity, message, who, modTime, ...) with the event that raised it, shown with displayName, stringseverity and strModTime; stored by FaultMgr in table Alert.
package com.adventnet.nms.alertdb;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.io.Serializable;
import java.util.Properties;

public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;
    /** Severity names by number: 1 the worst, 5 cleared. */
    private static final String[] SEVERITIES = {"", "Critical", "Major", "Minor", "Warning", "Clear", "Info"};
    Properties props = new Properties();
    Properties eventProps = new Properties();

    public Alert() {
    }

    /** The alert an event raises: the event's keys (ALARMCODE, EVENTTYPE, ...) plus message = text, modTime = time. */
    public Alert(Event event) {
        eventProps = event.getProperties();
        props.putAll(eventProps);
        props.remove("id");
        props.remove("text");
        props.remove("time");
        if (event.getEntity() != null) {
            props.setProperty("entity", event.getEntity());
        }
        if (eventProps.getProperty("text") != null) {
            props.setProperty("message", eventProps.getProperty("text"));
        }
        if (eventProps.getProperty("time") != null) {
            props.setProperty("modTime", eventProps.getProperty("time"));
        }
        if (props.getProperty("groupName") == null && props.getProperty("category") != null) {
            props.setProperty("groupName", props.getProperty("category"));
        }
    }

    public String getEntity() {
        return props.getProperty("entity");
    }

    public String getCategory() {
        return props.getProperty("category");
    }

    /**
     * A copy of all fields, with what the host shows of them unless stored: displayName (of the source's MO, else the
     * source), stringseverity (the severity's name) and strModTime (modTime in the product's date format).
     */
    public Properties getProperties() {
        Properties p = new Properties();
        String source = props.getProperty("source", getEntity());
        if (source != null) {
            TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject mo = topo == null ? null : topo.getByName(source);
            p.setProperty("displayName", mo != null ? mo.getDisplayName() : source);
        }
        String severity = props.getProperty("severity", "").trim();
        if (severity.matches("[1-6]")) {
            p.setProperty("stringseverity", SEVERITIES[Integer.parseInt(severity)]);
        }
        String modTime = props.getProperty("modTime", "").trim();
        if (modTime.matches("\\d+")) {
            p.setProperty("strModTime", ReportUtil.getInstance().formatDefaultTime(Long.parseLong(modTime)));
        }
        p.putAll(props);
        return p;
    }

    /** The event that raised this alert. */
    public Event getEvent() {
        Event e = new Event();
        e.setProperties(eventProps);
        return e;
    }

    /** Owner (pick up); stored by FaultMgr.updateAlert. */
    public void setWho(String who) {
        if (who == null) {
            props.remove("who");
        } else {
            props.setProperty("who", who);
        }
    }

    public String toString() {
        return "Alert" + props;
    }
}
