// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.NotificationHandler: not the vendor code. Reads the last collected value of a poll from table StatsData.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class NotificationHandler {

    private static final NotificationHandler INSTANCE = new NotificationHandler();

    public static NotificationHandler getInstance() {
        return INSTANCE;
    }

    /** Latest StatsData value of pollId as text; "" when there is none. */
    public String getLastPolledValue(String alarmCode, String eventType, String pollId, String entity, String source) {
        try {
            long id = Long.parseLong(pollId.trim());
            try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(
                    "SELECT VAL FROM StatsData WHERE POLLID=? ORDER BY TTIME DESC LIMIT 1")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
                }
            }
        } catch (Exception e) {
            return "";
        }
    }
}
