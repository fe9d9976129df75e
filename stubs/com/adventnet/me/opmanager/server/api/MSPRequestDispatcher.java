// Stand-in for the host platform class com.adventnet.me.opmanager.server.api.MSPRequestDispatcher: not the vendor code. Pending API requests per probe and their responses, in memory.
package com.adventnet.me.opmanager.server.api;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

/**
 * Central-side broker for API requests proxied to a probe: addRequest queues one, the probe fetches it with its
 * next 1001 poll (getRequestDetails), answers with a 1002 carrying the same "regReqID" (addResponseMap),
 * and the waiting caller gets the answer from getResponse.
 */
public class MSPRequestDispatcher {
    private static MSPRequestDispatcher instance;
    private final Hashtable pending = new Hashtable();     // regionID -> LinkedList of HashMap
    private final Hashtable responses = new Hashtable();   // regReqID -> response text
    private long counter = 0;

    public static synchronized MSPRequestDispatcher getInstance() {
        if (instance == null) {
            instance = new MSPRequestDispatcher();
        }
        return instance;
    }

    /** Queues a request for the probe; returns its id (also put in the request as "regReqID"). */
    public synchronized String addRequest(String regionID, Map request) {
        String id = regionID + "-" + System.currentTimeMillis() + "-" + (++counter);
        HashMap copy = new HashMap(request);
        copy.put("regReqID", id);
        LinkedList q = (LinkedList) pending.get(regionID);
        if (q == null) {
            q = new LinkedList();
            pending.put(regionID, q);
        }
        q.add(copy);
        return id;
    }

    /** Next pending request for that probe (removed from the queue), or null. */
    public synchronized Map getRequestDetails(String regionID) {
        LinkedList q = (LinkedList) pending.get(regionID);
        return q == null || q.isEmpty() ? null : (Map) q.removeFirst();
    }

    /** Stores the probe's response under the request id in props ("regReqID") and wakes the waiting caller. */
    public synchronized void addResponseMap(Properties props, String response) {
        String id = props.getProperty("regReqID");
        if (id == null) {
            return;
        }
        responses.put(id, response == null ? "" : response);
        notifyAll();
    }

    /** Waits up to timeoutMillis for the response of that request; null when none came. */
    public synchronized String getResponse(String requestID, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!responses.containsKey(requestID)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return (String) responses.remove(requestID);
    }
}
