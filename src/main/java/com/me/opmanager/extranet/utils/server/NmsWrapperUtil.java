/*
 * Wraps host lookups (named APIs, the BUILD_NUMBER setting, the connection pool) and runs direct
 * SQL for a probe's Region MO ids, for rebuilding a missing Region MO and for switching the active
 * failover server. It also holds process-wide flags that are set through static setters. The SQL
 * methods log failures to DISTERR instead of throwing, so callers get an empty Properties, false
 * or no change. updateProbeNATSettings depends on its three statements running in their listed
 * order.
 */
package com.me.opmanager.extranet.utils.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.commonbe.GenericBEAPIImpl;
import com.adventnet.nms.store.UserStorageAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Access to the host platform (APIs, settings) and the flags of the distributed communication, on both sides.
 */
public class NmsWrapperUtil {

    /** Status poll interval (s) of a new probe MO. */
    private static final int PROBE_STATUS_UPDATE_INTERVAL = 300;

    /**
     * These flags are volatile so a value set by one thread is seen by other threads reading it
     * without a lock.
     */
    private static volatile boolean centralRepairMode = false;
    private static volatile boolean serverInitialized = false;
    private static volatile boolean distributed = false;

    /** The host API registered under the name, or null. */
    public static Object getAPI(String name) {
        // The typed getters below cast this result; a null result stays null, but an object of
        // another type under that name would throw ClassCastException.
        return NmsUtil.getAPI(name);
    }

    public static TopoAPI getTopoAPI() {
        return (TopoAPI) getAPI("TopoAPI");
    }

    public static UserStorageAPI getUserStorageAPI() {
        return (UserStorageAPI) getAPI("UserStorageAPI");
    }

    public static ConnectionPool getConnectionPool() {
        return ConnectionPool.getInstance();
    }

    /** The running build (host setting BUILD_NUMBER). */
    public static String getBuildNumber() {
        // A missing setting gives "", and surrounding spaces are trimmed.
        String build = NmsUtil.getParameter("BUILD_NUMBER");
        return build == null ? "" : build.trim();
    }

    public static int getProbeStatusUpdateInterval() {
        return PROBE_STATUS_UPDATE_INTERVAL;
    }

    /** Probe: moID and startID of this probe's Region MO; empty when there is none. */
    public static Properties getRegionIDProps(String regionID) {
        Properties p = new Properties();
        // The left join still returns the MO's MOID when no RegionalServerInfo row has that name;
        // in that case STARTID is SQL NULL.
        String query = "select ManagedObject.MOID, RegionalServerInfo.STARTID from ManagedObject left join RegionalServerInfo"
                + " on RegionalServerInfo.NAME = ManagedObject.NAME where ManagedObject.NAME = ?";
        try {
            Connection conn = getConnectionPool().getConnection();
            try (PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, regionID);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        long moID = rs.getLong(1);
                        // getLong returns 0 for NULL, so wasNull is checked right after reading
                        // column 2. For example, MOID 12 with STARTID NULL gives startID "12".
                        // Only the first row is used.
                        long startID = rs.getLong(2);
                        p.setProperty("moID", String.valueOf(moID));
                        p.setProperty("startID", String.valueOf(rs.wasNull() ? moID : startID));
                    }
                }
            }
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to read the ids of the DMS " + regionID, e);
        }
        return p;
    }

    /**
     * Probe: adds the missing Region MO, with the ids Central gave (CustomerToRegionalServerMap, else those of
     * the probe's other MOs); false when no id is known or it cannot be added.
     */
    public static boolean insertRegionMo(String regionID) {
        // The sources are tried in order and the first that has a row wins. For example, an empty
        // CustomerToRegionalServerMap plus a ManagedObject row with PROBEID 7 and SITEID 3 gives
        // moID 7 and siteID 3.
        String[] queries = {"select REGIONALSERVERID, CUSTOMERID from CustomerToRegionalServerMap order by REGIONALSERVERID",
            "select PROBEID, SITEID from ManagedObject where PROBEID > 0 and SITEID > 0 order by MOID"};
        try {
            Connection conn = getConnectionPool().getConnection();
            for (String query : queries) {
                long moID;
                long siteID;
                // The result set is closed before the MO is built, so only the two values read
                // here are used.
                try (PreparedStatement ps = conn.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        continue;
                    }
                    moID = rs.getLong(1);
                    siteID = rs.getLong(2);
                }
                RegionalServerInfo region = new RegionalServerInfo();
                region.setName(regionID);
                region.setType("Region");
                region.setDisplayName(regionID);
                // moID, probeID and startID get the same id, so getRegionIDProps and joins on
                // ManagedObject.PROBEID = RegionalServerInfo.STARTID find matching values.
                region.setMoID(moID);
                region.setProbeID(moID);
                region.setStartID(moID);
                region.setSiteID(siteID);
                region.setWebNMS(regionID);
                region.setStatusPollEnabled(false);
                getTopoAPI().addObject(region);
                DistributedLogManager.DISTOUT.log("Region MO " + regionID + " added again with moID " + moID, 1);
                // The method returns after the first source with a row; it returns false when
                // neither source has a row.
                return true;
            }
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to add the Region MO " + regionID, e);
        }
        return false;
    }

    /** Names of the nodes and interface addresses of the network. */
    public static Vector getContainersOfNetwork(String network) {
        // A missing TopoAPI or a null network gives an empty Vector; nodes come before interfaces.
        Vector containers = new Vector();
        TopoAPI api = getTopoAPI();
        if (api != null && network != null) {
            containers.addAll(api.getNodesOfNetwork(network));
            containers.addAll(api.getInterfacesOfNetwork(network));
        }
        return containers;
    }

    public static boolean isCentralRepairMode() {
        return centralRepairMode;
    }

    public static void setCentralRepairMode(boolean repairMode) {
        centralRepairMode = repairMode;
    }

    /** Blocks until the host reports it is ready for connections. */
    public static void waitTillWebNMSModulesAreStarted() {
        // Polls every 200 ms with no time limit. On interrupt it restores the flag and returns
        // early, so the caller may continue before the host is ready.
        while (!GenericBEAPIImpl.getInstance().isReadyForConnection()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static boolean isServerInitialized() {
        return serverInitialized;
    }

    public static void setIsServerInitialized(boolean initialized) {
        serverInitialized = initialized;
    }

    public static void setDistributed(boolean isDistributed) {
        distributed = isDistributed;
    }

    /**
     * Records that the probe's server of that mode (PRIMARY or STANDBY) is the active one now:
     * FailOverDetails.STATUS becomes ACTIVE for it and PASSIVE for the probe's other server, and
     * ProbeNATSettings is rewritten from FailOverDetails. A null or empty mode changes nothing.
     */
    public static void updateProbeNATSettings(String regionID, String serverMode) {
        if (serverMode == null || serverMode.trim().equals("")) {
            return;
        }
        // Upper-casing makes input such as "standby " match the SERVERMODE value 'STANDBY'.
        serverMode = serverMode.trim().toUpperCase();
        // The status update runs first so the copy into ProbeNATSettings carries the new ACTIVE
        // and PASSIVE values. The delete runs before the insert so the probe's rows are replaced,
        // not duplicated. Each subquery resolves the probe by its MO NAME.
        String[] statements = {"update FailOverDetails set STATUS = case when SERVERMODE = ? then 'ACTIVE' else 'PASSIVE' end"
                + " where ID = (select MOID from ManagedObject where NAME = ?)",
            "delete from ProbeNATSettings where PROBEID = (select MOID from ManagedObject where NAME = ?)",
            "insert into ProbeNATSettings (ID, PROBENATNAME, PROBENATPORT, PROBENATPROTOCOL, SERVERMODE, STATUS, PROBEID)"
                + " select ID, HOSTNAME, PORTNUMBER, PROTOCOL, SERVERMODE, STATUS, ID from FailOverDetails"
                + " where ID = (select MOID from ManagedObject where NAME = ?)"};
        try {
            Connection conn = getConnectionPool().getConnection();
            for (int i = 0; i < statements.length; i++) {
                try (PreparedStatement ps = conn.prepareStatement(statements[i])) {
                    if (i == 0) {
                        ps.setString(1, serverMode);
                    }
                    // Statement 0 takes the mode at position 1 and the region at position 2; the
                    // other statements take only the region, at position 1.
                    ps.setString(i == 0 ? 2 : 1, regionID);
                    ps.executeUpdate();
                }
            }
            DistributedLogManager.DISTOUT.log("Active server of DMS " + regionID + " is now its " + serverMode + " server", 2);
        } catch (Exception e) {
            // An exception in any statement skips the remaining statements and the success log.
            DistributedLogManager.DISTERR.fail("Unable to update the NAT settings of DMS " + regionID, e);
        }
    }
}
