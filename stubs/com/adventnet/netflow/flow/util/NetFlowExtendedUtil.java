// Stand-in for the host platform class com.adventnet.netflow.flow.util.NetFlowExtendedUtil: not the vendor code. Replaces $NetFlowField(key) in a message with the alert property key (no state).
package com.adventnet.netflow.flow.util;

import com.adventnet.la.util.nf.FwaAlertUtil;
import java.util.Properties;
import java.util.regex.Pattern;

public class NetFlowExtendedUtil {

    private static final NetFlowExtendedUtil INSTANCE = new NetFlowExtendedUtil();
    private static final Pattern VAR = Pattern.compile("\\$NetFlowField\\(([^)]*)\\)");

    public static NetFlowExtendedUtil getInstance() {
        return INSTANCE;
    }

    /** Each $NetFlowField(key) whose key the alert has is replaced by its value; the rest stays. */
    public String replaceMessageWithNFAVariables(String message, Properties alert) {
        return FwaAlertUtil.replace(VAR, message, alert);
    }
}
