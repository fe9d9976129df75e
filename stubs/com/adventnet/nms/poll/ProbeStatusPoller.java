// Stand-in for the host platform class com.adventnet.nms.poll.ProbeStatusPoller: not the vendor code. Thread that runs the due PROBE_SPOLL polls of table PolledData: a probe MO is up (5) while its lastUpdateTime is within two pollIntervals and, when it is down, after its statusChangeTime, else down (1); records the status in StatsData and the MO.
package com.adventnet.nms.poll;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProbeStatusPoller {

    private static final long TICK_MILLIS = 5000L;
    private static ProbeStatusPoller instance = null;
    private Thread thread = null;

    private ProbeStatusPoller() {
    }

    public static synchronized ProbeStatusPoller getInstance() {
        if (instance == null) {
            instance = new ProbeStatusPoller();
        }
        return instance;
    }

    synchronized void start() {
        if (thread == null) {
            thread = new Thread(this::loop, "ProbeStatusPoller");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Stops the poller thread (a later PollAPI creation starts a new one). */
    public synchronized void shutDown() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private synchronized boolean running(Thread t) {
        return thread == t;
    }

    private void loop() {
        Thread me = Thread.currentThread();
        while (running(me)) {
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            try {
                pollDue(me);
            } catch (Exception e) {
                NmsLogMgr.MISCERR.fail("ProbeStatusPoller: poll failed", e);
            }
        }
    }

    private void pollDue(Thread me) throws Exception {
        long now = System.currentTimeMillis();
        Connection c = ConnectionPool.getInstance().getConnection();
        List<Object[]> due = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT ID, AGENT FROM PolledData WHERE PROTOCOL='PROBE_SPOLL' AND ACTIVE AND TIMEVAL<=?")) {
            ps.setLong(1, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    due.add(new Object[] {rs.getLong(1), rs.getString(2)});
                }
            }
        }
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (Object[] poll : due) {
            if (topo == null || !running(me)) {
                return;
            }
            String agent = (String) poll[1];
            ManagedObject mo = topo.getByName(agent);
            long interval = 300000L;
            if (mo != null) {
                Properties p = mo.getProperties();
                interval = 1000L * parse(p.getProperty("pollInterval"), 300);
                long last = parse(p.getProperty("lastUpdateTime"), -1);
                if (last >= 0) {
                    // a probe that is down (its shutdown notice, or an earlier poll) is up again only after a later contact
                    long down = mo.getStatus() == 1 ? parse(p.getProperty("statusChangeTime"), -1) : -1;
                    int status = now - last <= 2 * interval && last > down ? 5 : 1;
                    try (PreparedStatement ps = c.prepareStatement("INSERT INTO StatsData (POLLID, TTIME, VAL) VALUES (?,?,?)")) {
                        ps.setLong(1, (Long) poll[0]);
                        ps.setLong(2, now);
                        ps.setString(3, String.valueOf(status));
                        ps.executeUpdate();
                    }
                    if (mo.getStatus() != status) {
                        topo.updateStatus(agent, status);
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement("UPDATE PolledData SET TIMEVAL=? WHERE ID=?")) {
                ps.setLong(1, now + interval);
                ps.setLong(2, (Long) poll[0]);
                ps.executeUpdate();
            }
        }
    }

    private static long parse(String s, long dflt) {
        try {
            long v = Long.parseLong(s.trim());
            return v > 0 ? v : dflt;
        } catch (Exception e) {
            return dflt;
        }
    }
}
