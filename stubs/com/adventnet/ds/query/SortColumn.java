// Stand-in for the host platform class com.adventnet.ds.query.SortColumn: not the vendor code. ORDER BY column, ascending when true.
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public String toString() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
