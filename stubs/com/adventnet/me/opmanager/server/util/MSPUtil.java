// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.MSPUtil: not the vendor code. MSP bookkeeping in tables RegionalServerInfo, FailOverDetails, MSPDetails; grants nothing.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

public class MSPUtil {
    private static MSPUtil instance;

    public static synchronized MSPUtil getInstance() {
        if (instance == null) {
            instance = new MSPUtil();
        }
        return instance;
    }

    /** True once the probe has registered (its RegionalServerInfo row exists). */
    public boolean isProbeInstalled(String probeName) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM RegionalServerInfo WHERE NAME = ?")) {
            ps.setString(1, probeName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Stores the address a registered probe announces in its ID request element (regionID, serverMode,
     * natName or dnsName or ipAddress, natPort, natProtocol) as its FailOverDetails row for that server mode.
     */
    public void updateFailOverDetails(Element elem) throws Exception {
        String host = first(elem, new String[] {"natName", "dnsName", "ipAddress"});
        String port = elem.getAttribute("natPort");
        if (host == null || port.isEmpty()) {
            return;
        }
        String protocol = elem.getAttribute("natProtocol");
        String mode = elem.getAttribute("serverMode");
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO FailOverDetails (HOSTNAME, PROTOCOL, PORTNUMBER, STATUS, SERVERMODE, ID)"
                     + " SELECT ?, ?, ?, 'ACTIVE', ?, MOID FROM ManagedObject WHERE NAME = ?"
                     + " ON CONFLICT (ID, SERVERMODE) DO UPDATE SET HOSTNAME = EXCLUDED.HOSTNAME, PROTOCOL = EXCLUDED.PROTOCOL,"
                     + " PORTNUMBER = EXCLUDED.PORTNUMBER, STATUS = 'ACTIVE'")) {
            ps.setString(1, host);
            ps.setString(2, protocol.isEmpty() ? "http" : protocol);
            ps.setLong(3, Long.parseLong(port.trim()));
            ps.setString(4, mode.isEmpty() ? "PRIMARY" : mode);
            ps.setString(5, elem.getAttribute("regionID"));
            ps.executeUpdate();
        }
    }

    public void updateDeviceDetails(Properties props) throws Exception {
        store("DEVICE", props);
    }

    public void updateProbeDetails(Properties props) throws Exception {
        store("PROBE", props);
    }

    // one MSPDetails row per property, keyed by the kind and the name the properties carry
    private void store(String kind, Properties props) throws Exception {
        String name = props.getProperty("name", props.getProperty("deviceName", props.getProperty("regionID", props.getProperty("probeName", ""))));
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO MSPDetails (DETAILTYPE, NAME, PROPNAME, PROPVAL) VALUES (?, ?, ?, ?)"
                     + " ON CONFLICT (DETAILTYPE, NAME, PROPNAME) DO UPDATE SET PROPVAL = EXCLUDED.PROPVAL")) {
            for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                ps.setString(1, kind);
                ps.setString(2, name);
                ps.setString(3, String.valueOf(e.getKey()));
                ps.setString(4, String.valueOf(e.getValue()));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static String first(Element elem, String[] names) {
        for (String n : names) {
            if (!elem.getAttribute(n).isEmpty()) {
                return elem.getAttribute(n);
            }
        }
        return null;
    }
}
