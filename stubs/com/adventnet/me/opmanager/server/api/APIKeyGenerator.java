// Stand-in for the host platform class com.adventnet.me.opmanager.server.api.APIKeyGenerator: not the vendor code. Makes a random API key per probe in table CommunicationKeys.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class APIKeyGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    public APIKeyGenerator() {
    }

    /** Gives the probe a key unless it has one already (warm starts keep it), then refreshes UserCacheUtil.probeApiKeys. */
    public void generateProbeAPIKey(String regionID) throws Exception {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder key = new StringBuilder();
        for (byte x : b) {
            key.append(String.format("%02x", x & 0xff));
        }
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO CommunicationKeys (PROBEID, APIKEY) VALUES (?, ?) ON CONFLICT (PROBEID) DO NOTHING")) {
            ps.setString(1, regionID);
            ps.setString(2, key.toString());
            ps.executeUpdate();
        }
        UserCacheUtil.loadProbeKeyCache();
    }
}
