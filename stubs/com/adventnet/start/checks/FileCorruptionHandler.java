// Stand-in for the host platform class com.adventnet.start.checks.FileCorruptionHandler: not the vendor code. Reports a corrupt start-up file and stops the server.
package com.adventnet.start.checks;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsLogMgr;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

public class FileCorruptionHandler {

    private static final FileCorruptionHandler instance = new FileCorruptionHandler();

    public static FileCorruptionHandler getInstance() {
        return instance;
    }

    /**
     * Logs the error, writes it to FileConstants.EE_ERROR_PROPERTIES (Check, Error, ErrorCode) for the UI,
     * and stops the server with exit code 1. 1001 = NOCServerDetails.xml missing or corrupt.
     */
    public void handleError(int errorCode) {
        String msg = errorCode == 1001
                ? "The file NOCServerDetails.xml is missing or corrupted. Restore it and restart the server."
                : "A start-up configuration file is corrupted (error " + errorCode + "). Restore it and restart the server.";
        NmsLogMgr.MISCERR.log("FileCorruptionHandler: " + msg, 1);
        SystemUtil.cout.println(msg);
        if (FileConstants.EE_ERROR_PROPERTIES != null) {
            Properties p = new Properties();
            p.setProperty("Check", "FILE_CORRUPTION");
            p.setProperty("Error", msg);
            p.setProperty("ErrorCode", String.valueOf(errorCode));
            try (OutputStream out = new FileOutputStream(FileConstants.EE_ERROR_PROPERTIES)) {
                p.store(out, null);
            } catch (Exception e) {
                NmsLogMgr.MISCERR.fail("FileCorruptionHandler: cannot write " + FileConstants.EE_ERROR_PROPERTIES, e);
            }
        }
        new ShutDownServer().shutDownNMSServer(true, 1);
    }
}
