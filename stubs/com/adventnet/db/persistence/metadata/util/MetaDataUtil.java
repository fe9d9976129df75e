// Stand-in for the host platform class com.adventnet.db.persistence.metadata.util.MetaDataUtil: not the vendor code. Table definitions read from the live DB's JDBC metadata (cached per DB URL).
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();

    private MetaDataUtil() {
    }

    /** The table's columns and primary key (names case-insensitive, reported upper-case), or null for an unknown table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws SQLException {
        String name = tableName.toLowerCase(Locale.ROOT);
        String key = PureServerUtils.url + "\n" + name;
        TableDefinition def = CACHE.get(key);
        if (def != null) {
            return def;
        }
        Connection con = ConnectionPool.getInstance().getConnection();
        DatabaseMetaData md = con.getMetaData();
        String schema = con.getSchema();
        String esc = md.getSearchStringEscape();
        String pattern = name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
        List<ColumnDefinition> columns = new ArrayList<>();
        try (ResultSet rs = md.getColumns(null, schema, pattern, null)) {
            while (rs.next()) {
                columns.add(new ColumnDefinition(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT), dataType(rs.getString("TYPE_NAME"))));
            }
        }
        if (columns.isEmpty()) {
            return null;
        }
        TreeMap<Integer, String> pk = new TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, name)) {
            while (rs.next()) {
                pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
            }
        }
        def = new TableDefinition(tableName, columns, new PrimaryKeyDefinition(new ArrayList<>(pk.values())));
        CACHE.put(key, def);
        return def;
    }

    private static String dataType(String pgType) {
        switch (pgType) {
            case "int8": case "bigserial":
                return "BIGINT";
            case "int4": case "int2": case "serial": case "smallserial":
                return "INTEGER";
            case "bool":
                return "BOOLEAN";
            case "varchar": case "text": case "bpchar": case "char": case "name":
                return "CHAR";
            case "timestamp": case "timestamptz":
                return "DATETIME";
            case "date":
                return "DATE";
            case "bytea":
                return "BLOB";
            case "float4": case "float8":
                return "DOUBLE";
            case "numeric":
                return "DECIMAL";
            default:
                return pgType.toUpperCase(Locale.ROOT);
        }
    }
}
