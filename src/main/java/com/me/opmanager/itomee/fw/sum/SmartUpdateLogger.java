package com.me.opmanager.itomee.fw.sum;

import java.util.logging.Logger;

public class SmartUpdateLogger {

    public static Logger getLogger() {
        return Logger.getLogger("opmanager.ee.smartupdate");
    }
}
