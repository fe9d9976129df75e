// Stand-in for the host platform class com.adventnet.me.itom.framework.FrameworkUtil: not the vendor code. Product identity from the server settings.
package com.adventnet.me.itom.framework;

import com.adventnet.nms.util.NmsUtil;

/** Reads PRODUCT_ID and PRODUCT_CONTEXT of conf/server.properties (0 when absent or not a number). */
public class FrameworkUtil {

    public static int getProductId() {
        return intParameter("PRODUCT_ID");
    }

    public static int getProductContext() {
        return intParameter("PRODUCT_CONTEXT");
    }

    private static int intParameter(String key) {
        String v = NmsUtil.getParameter(key);
        try {
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
