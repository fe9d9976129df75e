// Stand-in for the host platform interface com.adventnet.persistence.DataObject: not the vendor code. In-memory rows grouped by table (table names case-insensitive).
package com.adventnet.persistence;

import com.adventnet.ds.query.SortColumn;

import java.io.Serializable;
import java.util.Iterator;

public interface DataObject extends Serializable {

    boolean isEmpty();

    /** Iterator of Row. */
    Iterator getRows(String tableName);

    /** The row of tableName read in the same result line as the given row (joined), or null. */
    Row getRow(String tableName, Row joinedRow);

    void addRow(Row row);

    void append(DataObject other);

    Row getRow(String tableName);

    Object getFirstValue(String tableName, String column);

    Row getFirstRow(String tableName);

    void updateRow(Row row);

    int size(String tableName);

    void set(String tableName, String column, Object value);

    boolean containsTable(String tableName);

    void sortRows(String tableName, SortColumn[] sortColumns);
}
