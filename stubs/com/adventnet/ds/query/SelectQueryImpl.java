// Stand-in for the host platform class com.adventnet.ds.query.SelectQueryImpl: not the vendor code. The SelectQuery implementation; toString() renders the PostgreSQL SELECT.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (columns.isEmpty()) {
            sb.append(table.getAlias()).append(".*");
        }
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(columns.get(i));
        }
        sb.append(" FROM ").append(table);
        for (Join join : joins) {
            sb.append(join);
        }
        if (criteria != null) {
            sb.append(" WHERE ").append(criteria);
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            sb.append(i > 0 ? ", " : " ORDER BY ").append(sortColumns.get(i));
        }
        if (range != null) {
            sb.append(range);
        }
        return sb.toString();
    }
}
