// Stand-in for the host platform class com.adventnet.nms.alertdb.AlertAPI: not the vendor code. Alert store access (table Alert via FaultMgr) with per-entity check-out locks kept in memory.
package com.adventnet.nms.alertdb;

import java.sql.SQLException;
import java.util.Hashtable;

public class AlertAPI {

    private static final Hashtable<String, Thread> LOCKS = new Hashtable<>();

    public AlertAPI() {
    }

    /** The stored alert, locked for the calling thread; null when absent or locked by another live thread. */
    public Alert checkOutIfAvailable(String entity) throws SQLException {
        synchronized (LOCKS) {
            Thread owner = LOCKS.get(entity);
            if (owner != null && owner != Thread.currentThread() && owner.isAlive()) {
                return null;
            }
            Alert alert = FaultMgr.load(entity);
            if (alert != null) {
                LOCKS.put(entity, Thread.currentThread());
            }
            return alert;
        }
    }

    public void unlock(Alert alert) {
        if (alert != null && alert.getEntity() != null) {
            LOCKS.remove(alert.getEntity());
        }
    }
}
