// Stand-in for the host platform class com.adventnet.nms.util.FailOverUtil: not the vendor code. Fail-over mode and the primary/secondary addresses from the server settings.
package com.adventnet.nms.util;

import java.net.InetAddress;
import java.util.Properties;

/**
 * Server settings used: SERVER_MODE (PRIMARY, the default, or STANDBY), WEBSERVER_PORT, and the
 * fail-over peer FAILOVER_PEER_HOST / FAILOVER_PEER_PORT (none by default: a single server).
 */
public class FailOverUtil {

    public static String getServerMode() {
        String mode = NmsUtil.getParameter("SERVER_MODE");
        return mode == null || mode.trim().equals("") ? "PRIMARY" : mode.trim().toUpperCase();
    }

    /** "Primary Server" / "Secondary Server" -> Properties with Host and Port; a missing peer is left out. */
    public static Properties getFailoverDetails() {
        Properties details = new Properties();
        Properties self = new Properties();
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        self.setProperty("Host", host);
        self.setProperty("Port", NmsUtil.getWebServerPort());
        Properties peer = null;
        String peerHost = NmsUtil.getParameter("FAILOVER_PEER_HOST");
        String peerPort = NmsUtil.getParameter("FAILOVER_PEER_PORT");
        if (peerHost != null && peerPort != null) {
            peer = new Properties();
            peer.setProperty("Host", peerHost.trim());
            peer.setProperty("Port", peerPort.trim());
        }
        boolean standby = getServerMode().equals("STANDBY");
        Properties primary = standby ? peer : self;
        Properties secondary = standby ? self : peer;
        if (primary != null) {
            details.put("Primary Server", primary);
        }
        if (secondary != null) {
            details.put("Secondary Server", secondary);
        }
        return details;
    }
}
