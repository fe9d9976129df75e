package com.me.opmanager.extranet.remote.services.common;

import com.adventnet.nms.util.NmsLogger;

/**
 * Log channels of the distributed (Central / probe) communication.
 * DISTOUT: information, DISTERR: errors, archive: archive transfer. Usable without init().
 */
public class DistributedLogManager {

    public static final NmsLogger DISTOUT = new NmsLogger("DISTOUT");
    public static final NmsLogger DISTERR = new NmsLogger("DISTERR");
    public static final NmsLogger archive = new NmsLogger("archive");

    private static String moduleMessage = null;

    public static void setModuleMessage(String message) {
        moduleMessage = message;
    }

    /**
     * Writes the module message (the start banner) to the information and error channels.
     */
    public static void init() {
        if (moduleMessage != null) {
            DISTOUT.log(moduleMessage, 1);
            DISTERR.log(moduleMessage, 1);
        }
    }
}
