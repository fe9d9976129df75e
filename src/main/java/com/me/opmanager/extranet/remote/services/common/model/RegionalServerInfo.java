/*
 * Carries a probe's region fields alongside the ManagedObject ones and moves them to and from
 * Properties, so the MO can be sent between Central and the probe as plain keys. getProperties
 * adds the own fields on top of the ManagedObject set. setProperties strips exactly those keys
 * from a copy and hands the remainder to ManagedObject. A key missing on input leaves its field
 * unchanged, so a field set back to 0 or null on one side is not sent and keeps the receiver's old
 * value.
 */
package com.me.opmanager.extranet.remote.services.common.model;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * The Region MO of a probe (classname "RegionalServerInfo", type "Region"), on Central and on the probe itself.
 * Its own fields travel in getProperties/setProperties under their names; a number is left out while it is 0,
 * a text while it is null. The property isInstallation is the FRESHINST column of table RegionalServerInfo
 * ("true" until the probe's first warm start after its installation), startID its STARTID column.
 */
public class RegionalServerInfo extends ManagedObject {

    private static final long serialVersionUID = 1L;

    private long startID = 0;
    private String timeZone = null;
    private String ipAddress = null;
    private String dnsName = null;
    private String osName = null;
    private long timeDiff = 0;
    private long readInterval = 0;
    private long writeInterval = 0;
    private String natName = null;
    private long natPort = 0;
    private String natProtocol = null;
    private long lastUpdateTime = 0;
    private String isInstallation = null;

    /**
     * Only the classname is set here; callers such as insertRegionMo set the type "Region", the
     * name and the ids.
     */
    public RegionalServerInfo() {
        setClassname("RegionalServerInfo");
    }

    public Properties getProperties() {
        // The own keys are written after the inherited ones, so an inherited key of the same name
        // would be replaced by the field value.
        Properties p = super.getProperties();
        put(p, "startID", startID);
        put(p, "timeZone", timeZone);
        put(p, "ipAddress", ipAddress);
        put(p, "dnsName", dnsName);
        put(p, "osName", osName);
        put(p, "timeDiff", timeDiff);
        put(p, "readInterval", readInterval);
        put(p, "writeInterval", writeInterval);
        put(p, "natName", natName);
        put(p, "natPort", natPort);
        put(p, "natProtocol", natProtocol);
        put(p, "lastUpdateTime", lastUpdateTime);
        put(p, "isInstallation", isInstallation);
        return p;
    }

    /** Takes the own fields out of p; the other keys go to ManagedObject. */
    public void setProperties(Properties p) {
        if (p == null) {
            return;
        }
        // Works on a copy so the caller's Properties keep every key; each take removes its key
        // from the copy, so ManagedObject never sees a key this class owns.
        Properties rest = new Properties();
        rest.putAll(p);
        String s;
        // For example, "42 " gives startID 42, "abc" keeps the current startID, and an absent key
        // skips the assignment entirely.
        if ((s = take(rest, "startID")) != null) startID = toLong(s, startID);
        if ((s = take(rest, "timeZone")) != null) timeZone = s;
        if ((s = take(rest, "ipAddress")) != null) ipAddress = s;
        if ((s = take(rest, "dnsName")) != null) dnsName = s;
        if ((s = take(rest, "osName")) != null) osName = s;
        if ((s = take(rest, "timeDiff")) != null) timeDiff = toLong(s, timeDiff);
        if ((s = take(rest, "readInterval")) != null) readInterval = toLong(s, readInterval);
        if ((s = take(rest, "writeInterval")) != null) writeInterval = toLong(s, writeInterval);
        if ((s = take(rest, "natName")) != null) natName = s;
        if ((s = take(rest, "natPort")) != null) natPort = toLong(s, natPort);
        if ((s = take(rest, "natProtocol")) != null) natProtocol = s;
        if ((s = take(rest, "lastUpdateTime")) != null) lastUpdateTime = toLong(s, lastUpdateTime);
        if ((s = take(rest, "isInstallation")) != null) isInstallation = s;
        // Runs after all own keys are removed, so only ManagedObject's keys reach the superclass.
        super.setProperties(rest);
    }

    public void setStartID(long startID) { this.startID = startID; }

    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }

    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

    public void setDnsName(String dnsName) { this.dnsName = dnsName; }

    public void setOsName(String osName) { this.osName = osName; }

    public void setTimeDiff(long timeDiff) { this.timeDiff = timeDiff; }

    public void setReadInterval(long readInterval) { this.readInterval = readInterval; }

    public void setWriteInterval(long writeInterval) { this.writeInterval = writeInterval; }

    public String getNatName() { return natName; }

    public void setNatName(String natName) { this.natName = natName; }

    public long getNatPort() { return natPort; }

    public void setNatPort(long natPort) { this.natPort = natPort; }

    public String getNatProtocol() { return natProtocol; }

    public void setNatProtocol(String natProtocol) { this.natProtocol = natProtocol; }

    public long getLastUpdateTime() { return lastUpdateTime; }

    public void setLastUpdateTime(long lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }

    private static void put(Properties p, String key, long value) {
        // Zero counts as unset: timeDiff 0 adds no key, while timeDiff -5 adds "-5".
        if (value != 0) {
            p.setProperty(key, String.valueOf(value));
        }
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    private static String take(Properties p, String key) {
        // String.valueOf also covers non-String values put with put() rather than setProperty; for
        // example, an Integer 7 becomes "7".
        Object v = p.remove(key);
        return v == null ? null : String.valueOf(v);
    }

    /** The number in s, or old when s is not one (e.g. ""). */
    private static long toLong(String s, long old) {
        try {
            // The trim lets " 300" parse as 300; a value beyond the long range also throws
            // NumberFormatException and so keeps old.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return old;
        }
    }
}
