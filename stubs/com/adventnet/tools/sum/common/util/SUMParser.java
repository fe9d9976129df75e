// Stand-in for the host platform class com.adventnet.tools.sum.common.util.SUMParser: not the vendor code. Reads the smart-update setting of the update tool.
package com.adventnet.tools.sum.common.util;

/** SMART_UPDATE_CLIENT in &lt;SUM home&gt;/&lt;conf dir&gt;/server.properties; smart update is on unless it is "false". */
public class SUMParser {

    private static final SUMParser INSTANCE = new SUMParser();

    public static SUMParser getInstance() {
        return INSTANCE;
    }

    public boolean isSmartUpdateForClient() {
        return !"false".equalsIgnoreCase(SUMUtil.readSettings().getProperty("SMART_UPDATE_CLIENT", "true").trim());
    }
}
