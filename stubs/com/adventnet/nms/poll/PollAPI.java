// Stand-in for the host platform class com.adventnet.nms.poll.PollAPI: not the vendor code. Poll store in table PolledData (key name + agent + oid, agent compared case-insensitively); creating it starts the ProbeStatusPoller.
package com.adventnet.nms.poll;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PollAPI {

    private static final String KEY = "NAME=? AND LOWER(AGENT)=LOWER(?) AND OID=?";

    public PollAPI() {
        ProbeStatusPoller.getInstance().start();
    }

    /** Stores the poll (replacing one with the same key); id 0 gets the next poll id. */
    public synchronized void addPoll(PolledData pd) throws SQLException {
        if (pd.id <= 0) {
            pd.id = PollMgr.getNextPollId();
        }
        delete(KEY, pd.name, pd.agent, pd.oid);
        try (PreparedStatement ps = con().prepareStatement(
                "INSERT INTO PolledData (ID, NAME, AGENT, OID, PARENTOBJ, PROTOCOL, ACTIVE, TIMEVAL) VALUES (?,?,?,?,?,?,?,?)")) {
            ps.setLong(1, pd.id);
            ps.setString(2, pd.name);
            ps.setString(3, pd.agent);
            ps.setString(4, pd.oid);
            ps.setString(5, pd.parentObj);
            ps.setString(6, pd.protocol);
            ps.setBoolean(7, pd.active);
            ps.setLong(8, pd.timeVal);
            ps.executeUpdate();
        }
    }

    /** Removes the poll whose key is name TAB agent TAB oid. */
    public synchronized void removePoll(String key) throws SQLException {
        String[] k = key.split("\t", 3);
        if (k.length != 3) {
            throw new SQLException("Invalid poll key: " + key);
        }
        delete(KEY, k[0], k[1], k[2]);
    }

    /** Removes every poll of that agent / parent object. */
    public synchronized void deletePoll(String name) throws SQLException {
        delete("LOWER(AGENT)=LOWER(?) OR LOWER(PARENTOBJ)=LOWER(?)", name, name);
    }

    private static void delete(String where, String... args) throws SQLException {
        Connection c = con();
        String[] sql = {"DELETE FROM StatsData WHERE POLLID IN (SELECT ID FROM PolledData WHERE " + where + ")",
                        "DELETE FROM PolledData WHERE " + where};
        for (String s : sql) {
            try (PreparedStatement ps = c.prepareStatement(s)) {
                for (int i = 0; i < args.length; i++) {
                    ps.setString(i + 1, args[i]);
                }
                ps.executeUpdate();
            }
        }
    }

    private static Connection con() throws SQLException {
        return ConnectionPool.getInstance().getConnection();
    }
}
