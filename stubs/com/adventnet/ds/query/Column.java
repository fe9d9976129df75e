// Stand-in for the host platform class com.adventnet.ds.query.Column: not the vendor code. A (table, column) pair; column "*" means every column of the table.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Column implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableAlias() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The qualified SQL name, e.g. CustomerInfo.CUSTOMERID or ConfFile.* (identifiers unquoted). */
    @Override
    public String toString() {
        return tableName + "." + columnName;
    }
}
