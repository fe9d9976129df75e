// Stand-in for the host platform class com.adventnet.persistence.WritableDataObject: not the vendor code. The mutable, serialisable DataObject: rows per table plus the join links of a query result.
package com.adventnet.persistence;

import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WritableDataObject implements DataObject {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    private final IdentityHashMap<Row, List<Row>> joined = new IdentityHashMap<>();

    public WritableDataObject() {
    }

    @Override
    public boolean isEmpty() {
        return tables.isEmpty();
    }

    @Override
    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Row getRow(String tableName, Row joinedRow) {
        for (Row r : joined.getOrDefault(joinedRow, Collections.emptyList())) {
            if (r.getTableName().equalsIgnoreCase(tableName)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void addRow(Row row) {
        tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
    }

    @Override
    public void append(DataObject other) {
        WritableDataObject o = (WritableDataObject) other;
        for (Row r : o.allRows()) {
            addRow(r);
        }
        for (Map.Entry<Row, List<Row>> e : o.joined.entrySet()) {
            joined.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
        }
    }

    @Override
    public Row getRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Object getFirstValue(String tableName, String column) {
        Row r = getRow(tableName);
        return r == null ? null : r.get(column);
    }

    @Override
    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    /** Rows are written by DataAccess.update as they are; a row not yet in this object is added. */
    @Override
    public void updateRow(Row row) {
        for (Row r : rows(row.getTableName())) {
            if (r == row) {
                return;
            }
        }
        addRow(row);
    }

    @Override
    public int size(String tableName) {
        return rows(tableName).size();
    }

    @Override
    public void set(String tableName, String column, Object value) {
        Row r = getRow(tableName);
        if (r != null) {
            r.set(column, value);
        }
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    @Override
    public void sortRows(String tableName, SortColumn[] sortColumns) {
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn sc : sortColumns) {
            String col = sc.getColumn().getColumnName();
            Comparator<Row> c = (a, b) -> compare(a.get(col), b.get(col));
            order = order.thenComparing(sc.isAscending() ? c : c.reversed());
        }
        rows(tableName).sort(order);
    }

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            all.addAll(rows);
        }
        return all;
    }

    void link(Row a, Row b) {
        joined.computeIfAbsent(a, k -> new ArrayList<>()).add(b);
        joined.computeIfAbsent(b, k -> new ArrayList<>()).add(a);
    }

    private List<Row> rows(String tableName) {
        return tables.getOrDefault(key(tableName), Collections.emptyList());
    }

    private static String key(String tableName) {
        return tableName.toLowerCase(Locale.ROOT);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return tables.toString();
    }
}
