// Stand-in for the host platform class com.adventnet.nms.poll.PollMgr: not the vendor code. Poll ids from the PostgreSQL sequence PolledData_ID_SEQ.
package com.adventnet.nms.poll;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PollMgr {

    public static long getNextPollId() {
        try (Statement st = ConnectionPool.getInstance().getConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT nextval('PolledData_ID_SEQ')")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot allocate a poll id", e);
        }
    }
}
