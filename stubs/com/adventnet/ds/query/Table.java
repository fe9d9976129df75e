// Stand-in for the host platform class com.adventnet.ds.query.Table: not the vendor code. A table name with an optional alias (names are case-insensitive, unquoted).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String alias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String alias) {
        this.tableName = tableName;
        this.alias = alias == null ? tableName : alias;
    }

    String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return alias.equalsIgnoreCase(tableName) ? tableName : tableName + " " + alias;
    }
}
