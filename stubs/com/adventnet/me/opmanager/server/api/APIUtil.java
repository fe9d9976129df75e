// Stand-in for the host platform class com.adventnet.me.opmanager.server.api.APIUtil: not the vendor code. Current request user (thread-bound) and Properties to JSON.
package com.adventnet.me.opmanager.server.api;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class APIUtil {
    /** User id of the built-in administrator, used outside a request. */
    public static final long ADMIN_USER_ID = 1L;
    private static APIUtil instance;
    private final ThreadLocal<Long> currentUser = new ThreadLocal<Long>();

    public static synchronized APIUtil getInstance() {
        if (instance == null) {
            instance = new APIUtil();
        }
        return instance;
    }

    /** Called by the request filter at the start of a request with its user, and with null at its end. */
    public void setUserId(Long userId) {
        if (userId == null) {
            currentUser.remove();
        } else {
            currentUser.set(userId);
        }
    }

    public long getUserId() {
        Long id = currentUser.get();
        return id == null ? ADMIN_USER_ID : id;
    }

    public JSONObject propertiesToJSONObject(Properties props) {
        JSONObject json = new JSONObject();
        for (Map.Entry e : props.entrySet()) {
            json.put(String.valueOf(e.getKey()), e.getValue());
        }
        return json;
    }
}
