// Stand-in for the host platform class com.adventnet.persistence.Row: not the vendor code. One table row: typed column values (names case-insensitive) and the values as loaded.
package com.adventnet.persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private LinkedHashMap<String, Object> original;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    /** The stored value (BIGINT Long, INTEGER Integer, BOOLEAN Boolean, VARCHAR String, BYTEA an InputStream) or null. */
    public Object get(String column) {
        return stream(values.get(key(column)));
    }

    /** An InputStream value is read into the row at once. */
    public void set(String column, Object value) {
        if (value instanceof InputStream) {
            try {
                value = ((InputStream) value).readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        values.put(key(column), value);
    }

    /** The value as loaded from the DB, before any set; null for a row not loaded. */
    public Object getOriginalValue(String column) {
        return original == null ? null : stream(original.get(key(column)));
    }

    /** Names (upper-case) of the columns that have a value. */
    public List getColumns() {
        return new ArrayList<>(values.keySet());
    }

    String getTableName() {
        return tableName;
    }

    LinkedHashMap<String, Object> values() {
        return values;
    }

    /** Raw value as loaded (or as set when the row was not loaded). */
    Object originalRaw(String column) {
        return original != null && original.containsKey(column) ? original.get(column) : values.get(column);
    }

    boolean isLoaded() {
        return original != null;
    }

    void markLoaded() {
        original = new LinkedHashMap<>(values);
    }

    private static String key(String column) {
        return column.toUpperCase(Locale.ROOT);
    }

    private static Object stream(Object v) {
        return v instanceof byte[] ? new ByteArrayInputStream((byte[]) v) : v;
    }

    @Override
    public String toString() {
        return tableName + ":" + values;
    }
}
