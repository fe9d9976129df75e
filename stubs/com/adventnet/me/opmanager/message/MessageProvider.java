// Stand-in for the host platform class com.adventnet.me.opmanager.message.MessageProvider: not the vendor code. UI banner messages: the hidden ones are rows of table HiddenMessage (ACTION).
package com.adventnet.me.opmanager.message;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;

public class MessageProvider {

    private static MessageProvider instance;

    public static synchronized MessageProvider getInstance() {
        if (instance == null) {
            instance = new MessageProvider();
        }
        return instance;
    }

    /** Marks the pending UI message of that action (e.g. "CENTRAL_PROBEINSTALL") as done. */
    public void hideMessageForAction(String action) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO HiddenMessage (ACTION) VALUES (?) ON CONFLICT (ACTION) DO NOTHING")) {
            ps.setString(1, action);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot hide message " + action + ": " + e.getMessage(), e);
        }
    }
}
