// Stand-in for the host platform class com.adventnet.db.persistence.metadata.TableDefinition: not the vendor code. Schema of one table (columns in order and primary key), serialisable for the probe.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final ArrayList<ColumnDefinition> columns;
    private final PrimaryKeyDefinition primaryKey;

    public TableDefinition(String tableName, List<ColumnDefinition> columns, PrimaryKeyDefinition primaryKey) {
        this.tableName = tableName;
        this.columns = new ArrayList<>(columns);
        this.primaryKey = primaryKey;
    }

    /** ColumnDefinition elements in column order. */
    public List getColumnList() {
        return Collections.unmodifiableList(columns);
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public String toString() {
        return tableName + columns + primaryKey;
    }
}
