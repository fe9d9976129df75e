// Stand-in for the host platform class com.adventnet.db.persistence.metadata.ColumnDefinition: not the vendor code. One column of a table as read from the live JDBC metadata.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String columnName;
    private final String dataType;

    public ColumnDefinition(String columnName, String dataType) {
        this.columnName = columnName;
        this.dataType = dataType;
    }

    /** Upper-case column name. */
    public String getColumnName() {
        return columnName;
    }

    /** BIGINT, INTEGER, BOOLEAN, CHAR, DATETIME (timestamps), DATE, BLOB, DOUBLE, DECIMAL or the upper-case PostgreSQL type name. */
    public String getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return columnName + " " + dataType;
    }
}
