package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

/**
 * Holds the probe's one session with Central.
 */
public class SPPRegionalHandler {

    private static SPPRegionalHandler instance = null;

    private SPPRegionalSession session = null;
    private final Object idLock = new Object();
    /**
     * Guarded by idLock, not by this.
     */
    private boolean idRequestAnswered = false;

    private SPPRegionalHandler() {
    }

    public static synchronized SPPRegionalHandler getInstance() {
        if (instance == null) {
            instance = new SPPRegionalHandler();
        }
        return instance;
    }

    /** The session, created on first use. */
    public synchronized SPPRegionalSession getSession(String host, int port) {
        if (session == null) {
            session = new SPPRegionalSession(host, port);
        }
        return session;
    }

    /** The session; also sends the ID request until Central has answered one. */
    public SPPRegionalSession getSession(String host, int port, boolean warmStart) {
        SPPRegionalSession s;
        // Serialises ID requests, so concurrent callers send one at a time. A failed request
        // leaves the flag false and the next call tries again.
        synchronized (idLock) {
            // Takes this while holding idLock; shutDown takes the two locks one after the other,
            // never nested.
            s = getSession(host, port);
            if (!idRequestAnswered) {
                idRequestAnswered = s.sendIdRequest(warmStart);
            }
        }
        return s;
    }

    /** Hands the DataObject to the probe's listeners. */
    public boolean publish(String host, int port, DataObject dataObject) {
        // host and port are used only when no session exists yet.
        return getSession(host, port).publish(dataObject);
    }

    /** Points the session at new primary and standby Centrals. */
    public void updateSession(String host, int port, String standbyHost, int standbyPort) {
        // With no session yet, one is created for host and port first.
        getSession(host, port).updateEndpoints(host, port, standbyHost, standbyPort);
    }

    /** Shuts the session down; the next getSession makes a new one. */
    public void shutDown() {
        SPPRegionalSession s;
        synchronized (this) {
            s = session;
            // Detached under the lock but shut down outside it, so a concurrent getSession already
            // gets a new session.
            session = null;
        }
        synchronized (idLock) {
            // Reset so the next session sends its own ID request.
            idRequestAnswered = false;
        }
        if (s != null) {
            s.shutDown();
        }
    }
}
