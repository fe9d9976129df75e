// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil: not the vendor code. Custom fields from tables CustomFieldProps (definitions) and CustomFieldsForDevices / CustomFieldsForInterfaces (values per MO name).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class CustomFieldsDBUtil {

    private static final CustomFieldsDBUtil INSTANCE = new CustomFieldsDBUtil();

    public static CustomFieldsDBUtil getInstance() {
        return INSTANCE;
    }

    /** FIELDID -> {FIELDID, FIELDNAME, ALIASNAME, and ALIASNAME -> value when moName has one} for the fields of fieldType. */
    public Map getCFsForThisDevice(String moName, Integer fieldType, String valueTable) throws SQLException {
        if (!"CustomFieldsForDevices".equalsIgnoreCase(valueTable) && !"CustomFieldsForInterfaces".equalsIgnoreCase(valueTable)) {
            throw new SQLException("Unknown custom field table " + valueTable);
        }
        return read("SELECT f.FIELDID, f.FIELDNAME, f.ALIASNAME, v.FIELDVALUE FROM CustomFieldProps f LEFT JOIN " + valueTable
                + " v ON v.ALIASNAME=f.ALIASNAME AND v.NAME=? WHERE f.FIELDTYPE=? ORDER BY f.FIELDID", moName, fieldType);
    }

    /** FIELDID -> {FIELDID, FIELDNAME, ALIASNAME} for the fields of fieldType (1 device, 2 interface). */
    public Map getAssignedDeviceCFAsProps(Integer fieldType) throws SQLException {
        return read("SELECT FIELDID, FIELDNAME, ALIASNAME FROM CustomFieldProps WHERE FIELDTYPE=? ORDER BY FIELDID", null, fieldType);
    }

    private static Map read(String sql, String moName, Integer fieldType) throws SQLException {
        Map<String, Properties> map = new LinkedHashMap<>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql)) {
            int i = 1;
            if (moName != null) {
                ps.setString(i++, moName);
            }
            ps.setInt(i, fieldType);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Properties p = new Properties();
                    String alias = rs.getString("ALIASNAME");
                    p.setProperty("FIELDID", rs.getString("FIELDID"));
                    p.setProperty("FIELDNAME", rs.getString("FIELDNAME"));
                    p.setProperty("ALIASNAME", alias);
                    if (moName != null && rs.getString("FIELDVALUE") != null) {
                        p.setProperty(alias, rs.getString("FIELDVALUE"));
                    }
                    map.put(rs.getString("FIELDID"), p);
                }
            }
        }
        return map;
    }
}
