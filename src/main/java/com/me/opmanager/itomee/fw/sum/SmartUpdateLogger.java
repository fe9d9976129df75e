package com.me.opmanager.itomee.fw.sum;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The smart update logger "opmanager.ee.smartupdate" that every SUM class logs to. From the first call of getLogger on,
 * it also writes SMT_UPD_LOGS_DIR/smartUpdate.txt.N, the logs a probe zips and uploads when a PPM download fails.
 */
public class SmartUpdateLogger {

    private static Logger logger;

    public static synchronized Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger("opmanager.ee.smartupdate");
            try {
                FileHandler file = new FileHandler(SUMConstants.SMT_UPD_LOGS_DIR + "smartUpdate.txt.%g", 5000000, 5, true);
                file.setFormatter(new SimpleFormatter());
                logger.addHandler(file);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Cannot write the smart update logs to " + SUMConstants.SMT_UPD_LOGS_DIR, e);
            }
        }
        return logger;
    }
}
