// Stand-in for the host platform class com.manageengine.server.pns.PNSProvider: not the vendor code. Push notifications to open WebSocket sessions, each message also appended to <rootDir>logs/pns.txt.
package com.manageengine.server.pns;

import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.PureUtils;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.websocket.Session;

/**
 * Registry of open browser sessions (id -> javax.websocket.Session), filled by the host's WebSocket
 * endpoint through addSession/removeSession. Every message is recorded as one line of
 * &lt;rootDir&gt;logs/pns.txt: "ALL&lt;TAB&gt;message" or "&lt;session id&gt;&lt;TAB&gt;message" (stdout before rootDir is set).
 */
public class PNSProvider {

    private static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    public static void addSession(Session session) {
        sessions.put(session.getId(), session);
    }

    public static void removeSession(Session session) {
        sessions.remove(session.getId());
    }

    /** Snapshot of the open sessions, keyed by session id. */
    public static Map getAllSessions() {
        return new HashMap<String, Session>(sessions);
    }

    public static void sendToAllConnectedSessions(String message) {
        record("ALL", message);
        for (Session s : sessions.values()) {
            send(s, message);
        }
    }

    public static void sendToSession(Session session, String message) {
        record(session == null ? "null" : session.getId(), message);
        send(session, message);
    }

    private static void send(Session session, String message) {
        if (session == null) {
            return;
        }
        try {
            if (session.isOpen()) {
                session.getBasicRemote().sendText(message);
            } else {
                removeSession(session);
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("PNSProvider: cannot send to session " + session.getId(), e);
        }
    }

    private static synchronized void record(String target, String message) {
        String line = target + "\t" + message;
        String root = PureUtils.rootDir;
        if (root == null) {
            System.out.println("PNS: " + line);
            return;
        }
        File dir = new File(root, "logs");
        dir.mkdirs();
        try (Writer w = new FileWriter(new File(dir, "pns.txt"), true)) {
            w.write(line + System.lineSeparator());
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("PNSProvider: cannot record a message in pns.txt", e);
        }
    }
}
