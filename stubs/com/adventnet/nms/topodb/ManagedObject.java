// Stand-in for the host platform class com.adventnet.nms.topodb.ManagedObject: not the vendor code. A topology object as a bag of string properties; typed getters/setters read and write the same bag.
package com.adventnet.nms.topodb;

import java.io.Serializable;
import java.util.Properties;

/**
 * Every field is a string property (keys: name, displayName, type, classname, moID, probeID, siteID, status, state,
 * managed, webNMS, statusPollEnabled, statusChangeTime, statusUpdateTime, pollInterval, parentKey, tester, uClass,
 * plus any user property). setProperties merges the given keys; getProperties returns a copy.
 * Subclasses with own fields override getProperties/setProperties. TopoAPI stores and rebuilds objects this way.
 */
public class ManagedObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Properties props = new Properties();

    public ManagedObject() {
        props.setProperty("managed", "true");
        props.setProperty("status", "5");
        props.setProperty("statusPollEnabled", "true");
    }

    public Properties getProperties() {
        Properties p = new Properties();
        p.putAll(props);
        p.setProperty("classname", getClassname());
        return p;
    }

    public void setProperties(Properties p) {
        if (p == null) {
            return;
        }
        for (java.util.Map.Entry<Object, Object> e : p.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                props.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
    }

    public String getUserProperty(String key) {
        return props.getProperty(key);
    }

    protected void set(String key, Object value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, String.valueOf(value));
        }
    }

    protected long getLong(String key) {
        try {
            return Long.parseLong(props.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected int getInt(String key) {
        return (int) getLong(key);
    }

    /** Simple class name unless set explicitly (e.g. "OpManagerObject", "RegionalServerInfo"). */
    public String getClassname() {
        String c = props.getProperty("classname");
        return c != null ? c : getClass().getSimpleName();
    }

    public void setClassname(String c) { set("classname", c); }

    public String getName() { return props.getProperty("name"); }

    public void setName(String name) { set("name", name); }

    /** The name until a display name is set. */
    public String getDisplayName() { return props.getProperty("displayName", getName()); }

    public void setDisplayName(String s) { set("displayName", s); }

    public String getType() { return props.getProperty("type"); }

    public void setType(String s) { set("type", s); }

    public String getWebNMS() { return props.getProperty("webNMS"); }

    public void setWebNMS(String s) { set("webNMS", s); }

    public String getParentKey() { return props.getProperty("parentKey"); }

    public long getMoID() { return getLong("moID"); }

    public void setMoID(long id) { set("moID", id); }

    public long getProbeID() { return getLong("probeID"); }

    public void setProbeID(long id) { set("probeID", id); }

    public long getSiteID() { return getLong("siteID"); }

    public void setSiteID(long id) { set("siteID", id); }

    public int getStatus() { return getInt("status"); }

    public int getState() { return getInt("state"); }

    public boolean getManaged() { return Boolean.parseBoolean(props.getProperty("managed")); }

    public void setManaged(boolean b) { set("managed", b); }

    public boolean getStatusPollEnabled() { return Boolean.parseBoolean(props.getProperty("statusPollEnabled")); }

    public void setStatusPollEnabled(boolean b) { set("statusPollEnabled", b); }

    public void setStatusChangeTime(long t) { set("statusChangeTime", t); }

    public void setStatusUpdateTime(long t) { set("statusUpdateTime", t); }

    public void setPollInterval(int i) { set("pollInterval", i); }

    public void setTester(String s) { set("tester", s); }

    public void setUClass(String s) { set("uClass", s); }

    public String toString() {
        return getClassname() + ":" + getName();
    }
}
