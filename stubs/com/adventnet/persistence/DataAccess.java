// Stand-in for the host platform class com.adventnet.persistence.DataAccess: not the vendor code. Static persistence of DataObjects/Rows over JDBC on the product PostgreSQL DB.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataAccess {

    private DataAccess() {
    }

    public static DataObject constructDataObject() throws DataAccessException {
        return new WritableDataObject();
    }

    /** INSERTs every added row (not the rows read from the DB), null columns left out so defaults apply, and fills in what the DB generated. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        try {
            for (Row row : ((WritableDataObject) dataObject).allRows()) {
                if (!row.isLoaded()) {
                    insert(row);
                }
            }
            return dataObject;
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("add failed: " + e.getMessage(), e);
        }
    }

    /** Rows of the table matching the criteria (null = all rows). */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return load("SELECT * FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria), tableName);
    }

    /** Rows of the table matching the row's key (its primary key, else its set columns); null = all rows. */
    public static DataObject get(String tableName, Row row) throws DataAccessException {
        Criteria c = null;
        if (row != null) {
            try {
                c = keyCriteria(tableName, row, definition(tableName), false);
            } catch (SQLException e) {
                throw new DataAccessException("get failed: " + e.getMessage(), e);
            }
        }
        return get(tableName, c);
    }

    /** Runs the query; rows are grouped by table and each result line's rows are linked (DataObject.getRow(table, row)). */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        return load(query.toString(), null);
    }

    public static void update(UpdateQuery query) throws DataAccessException {
        execute(query.toString());
    }

    /** Deletes the rows of the criteria's table that match it. */
    public static void delete(Criteria criteria) throws DataAccessException {
        execute("DELETE FROM " + criteria.getColumn().getTableAlias() + " WHERE " + criteria);
    }

    /** Writes every row: UPDATE by its key (primary key, as loaded), INSERT when no such row exists. */
    public static void update(DataObject dataObject) throws DataAccessException {
        try {
            for (Row row : ((WritableDataObject) dataObject).allRows()) {
                upsert(row);
            }
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("update failed: " + e.getMessage(), e);
        }
    }

    /** Deletes the row by its primary key (as loaded), or by all its values for a table without one. */
    public static void delete(Row row) throws DataAccessException {
        try {
            String table = row.getTableName();
            Criteria c = keyCriteria(table, row, definition(table), true);
            if (c == null) {
                throw new DataAccessException("Row without key values: " + row);
            }
            execute("DELETE FROM " + table + " WHERE " + c);
        } catch (SQLException e) {
            throw new DataAccessException("delete failed: " + e.getMessage(), e);
        }
    }

    private static Connection connection() throws SQLException {
        return ConnectionPool.getInstance().getConnection();
    }

    private static void execute(String sql) throws DataAccessException {
        try (Statement st = connection().createStatement()) {
            st.executeUpdate(sql);
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static WritableDataObject load(String sql, String tableName) throws DataAccessException {
        WritableDataObject dobj = new WritableDataObject();
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] tables = new String[n];
            String[] columns = new String[n];
            for (int i = 0; i < n; i++) {
                tables[i] = tableName != null ? tableName : md.getTableName(i + 1);
                columns[i] = md.getColumnName(i + 1);
            }
            Map<String, Map<List<Object>, Row>> seen = new HashMap<>();
            while (rs.next()) {
                Map<String, Row> line = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) {
                    String t = tables[i];
                    line.computeIfAbsent(t.toLowerCase(Locale.ROOT), k -> new Row(t)).set(columns[i], rs.getObject(i + 1));
                }
                List<Row> kept = new ArrayList<>();
                for (Map.Entry<String, Row> e : line.entrySet()) {
                    Row r = e.getValue();
                    if (r.values().values().stream().allMatch(v -> v == null)) {
                        continue;
                    }
                    Map<List<Object>, Row> rows = seen.computeIfAbsent(e.getKey(), k -> new HashMap<>());
                    List<Object> signature = new ArrayList<>(r.values().values());
                    Row existing = rows.get(signature);
                    if (existing == null) {
                        r.markLoaded();
                        dobj.addRow(r);
                        rows.put(signature, r);
                        existing = r;
                    }
                    kept.add(existing);
                }
                for (int i = 0; i < kept.size(); i++) {
                    for (int j = i + 1; j < kept.size(); j++) {
                        dobj.link(kept.get(i), kept.get(j));
                    }
                }
            }
            return dobj;
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void insert(Row row) throws SQLException {
        String table = row.getTableName();
        TableDefinition def = definition(table);
        List<String> cols = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            if (e.getValue() != null) {
                cols.add(e.getKey());
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table);
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(String.join(", ", cols)).append(") VALUES (")
               .append(String.join(", ", Collections.nCopies(cols.size(), "?"))).append(")");
        }
        sql.append(" RETURNING *");
        try (PreparedStatement ps = connection().prepareStatement(sql.toString())) {
            for (int i = 0; i < cols.size(); i++) {
                ps.setObject(i + 1, coerce(row.values().get(cols.get(i)), type(def, cols.get(i))));
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.set(md.getColumnName(i), rs.getObject(i));
                }
            }
        }
        row.markLoaded();
    }

    private static void upsert(Row row) throws SQLException {
        if (row.values().isEmpty()) {
            return;
        }
        String table = row.getTableName();
        TableDefinition def = definition(table);
        List<String> keys = keyColumns(row, def, true);
        List<String> cols = new ArrayList<>(row.values().keySet());
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(cols.get(i)).append(" = ?");
        }
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i > 0 ? " AND " : " WHERE ").append(keys.get(i)).append(" = ?");
        }
        int count;
        try (PreparedStatement ps = connection().prepareStatement(sql.toString())) {
            int p = 1;
            for (String c : cols) {
                ps.setObject(p++, coerce(row.values().get(c), type(def, c)));
            }
            for (String k : keys) {
                ps.setObject(p++, coerce(row.originalRaw(k), type(def, k)));
            }
            count = keys.isEmpty() ? 0 : ps.executeUpdate();
        }
        if (count == 0) {
            insert(row);
        } else {
            row.markLoaded();
        }
    }

    /** Primary-key columns when the row has them all, else the row's non-null, non-binary columns. */
    private static List<String> keyColumns(Row row, TableDefinition def, boolean asLoaded) {
        List<String> pk = def.getPrimaryKey().getColumnList();
        boolean hasPk = !pk.isEmpty();
        for (String k : pk) {
            hasPk &= (asLoaded ? row.originalRaw(k) : row.values().get(k)) != null;
        }
        if (hasPk) {
            return pk;
        }
        List<String> keys = new ArrayList<>();
        for (String c : row.values().keySet()) {
            Object v = asLoaded ? row.originalRaw(c) : row.values().get(c);
            if (v != null && !(v instanceof byte[])) {
                keys.add(c);
            }
        }
        return keys;
    }

    /** Equality on the key columns, or null when the row has no key value. */
    private static Criteria keyCriteria(String table, Row row, TableDefinition def, boolean asLoaded) {
        Criteria c = null;
        for (String k : keyColumns(row, def, asLoaded)) {
            Criteria part = new Criteria(new Column(table, k), asLoaded ? row.originalRaw(k) : row.values().get(k), 0);
            c = c == null ? part : c.and(part);
        }
        return c;
    }

    private static TableDefinition definition(String table) throws SQLException {
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(table);
        if (def == null) {
            throw new SQLException("Unknown table " + table);
        }
        return def;
    }

    private static String type(TableDefinition def, String column) {
        for (Object o : def.getColumnList()) {
            ColumnDefinition cd = (ColumnDefinition) o;
            if (cd.getColumnName().equalsIgnoreCase(column)) {
                return cd.getDataType();
            }
        }
        return null;
    }

    /** Converts a value to the Java type of the column's SQL type (e.g. String "125460" or Long into INTEGER). */
    private static Object coerce(Object v, String type) {
        if (v == null || type == null) {
            return v;
        }
        String s = v.toString().trim();
        switch (type) {
            case "BIGINT":
                return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(s);
            case "INTEGER":
                return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(s);
            case "BOOLEAN":
                return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0
                        : s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equals("1");
            case "CHAR":
                return v instanceof byte[] ? v : v.toString();
            case "DOUBLE":
                return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(s);
            case "DATETIME":
                return v instanceof Number ? new Timestamp(((Number) v).longValue()) : v instanceof String ? Timestamp.valueOf(s) : v;
            default:
                return v;
        }
    }
}
