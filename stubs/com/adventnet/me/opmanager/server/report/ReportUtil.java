// Stand-in for the host platform class com.adventnet.me.opmanager.server.report.ReportUtil: not the vendor code. Formats times in the product's default date-time format and the server time zone (no state).
package com.adventnet.me.opmanager.server.report;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportUtil {

    private static final ReportUtil INSTANCE = new ReportUtil();

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    public String formatDefaultTime(long millis) {
        return new SimpleDateFormat("MMM d, yyyy hh:mm:ss a").format(new Date(millis));
    }
}
