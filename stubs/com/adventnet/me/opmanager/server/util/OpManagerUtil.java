// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.OpManagerUtil: not the vendor code. Regex find-and-replace of query templates.
package com.adventnet.me.opmanager.server.util;

import java.util.regex.Matcher;

public class OpManagerUtil {
    private static OpManagerUtil instance;

    public static synchronized OpManagerUtil getInstance() {
        if (instance == null) {
            instance = new OpManagerUtil();
        }
        return instance;
    }

    /** Every match of regex in text replaced by the literal replacement. */
    public String findAndReplaceAll(String text, String regex, String replacement) {
        if (text == null) {
            return null;
        }
        return text.replaceAll(regex, Matcher.quoteReplacement(String.valueOf(replacement)));
    }
}
