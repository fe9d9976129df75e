// Stand-in for the host platform class com.adventnet.nms.util.PureServerUtils: not the vendor code. JDBC URL of the product database and its flavour.
package com.adventnet.nms.util;

public class PureServerUtils {

    /** JDBC URL of the product database (DB_URL of conf/server.properties); set by HostServer.init. */
    public static String url;

    /** "POSTGRESQL", "MYSQL" or "MSSQL", from the JDBC URL. */
    public static String getDatabaseName() {
        String u = url == null ? "" : url.toLowerCase();
        if (u.startsWith("jdbc:mysql")) {
            return "MYSQL";
        }
        if (u.startsWith("jdbc:sqlserver") || u.startsWith("jdbc:jtds")) {
            return "MSSQL";
        }
        return "POSTGRESQL";
    }
}
