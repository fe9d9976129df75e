// Stand-in for the host platform class com.adventnet.nms.util.NmsLogMgr: not the vendor code. Holds the host's named log channels.
package com.adventnet.nms.util;

public class NmsLogMgr {

    public static NmsLogger MISCERR = new NmsLogger("MISCERR");
    public static NmsLogger eventAudit = new NmsLogger("eventAudit");
    public static NmsLogger ALERT_AUDITUSER = new NmsLogger("ALERT_AUDITUSER");
    public static NmsLogger NOTIFICATION = new NmsLogger("NOTIFICATION");
}
