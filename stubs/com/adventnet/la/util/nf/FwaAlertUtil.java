// Stand-in for the host platform class com.adventnet.la.util.nf.FwaAlertUtil: not the vendor code. Replaces $FwaField(key) in a message with the alert property key (no state).
package com.adventnet.la.util.nf;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FwaAlertUtil {

    private static final FwaAlertUtil INSTANCE = new FwaAlertUtil();
    private static final Pattern VAR = Pattern.compile("\\$FwaField\\(([^)]*)\\)");

    public static FwaAlertUtil getInstance() {
        return INSTANCE;
    }

    /** Each $FwaField(key) whose key the alert has is replaced by its value; the rest stays. */
    public String replaceMessage(String message, Properties alert) {
        return replace(VAR, message, alert);
    }

    /** Each match of var whose group 1 the alert has as a key is replaced by its value (also NetFlowExtendedUtil's $NetFlowField). */
    public static String replace(Pattern var, String message, Properties alert) {
        if (message == null || alert == null) {
            return message;
        }
        Matcher m = var.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = alert.getProperty(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
