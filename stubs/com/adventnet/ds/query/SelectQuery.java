// Stand-in for the host platform interface com.adventnet.ds.query.SelectQuery: not the vendor code. Builder of a SELECT over one base table plus joins; toString() is the SQL.
package com.adventnet.ds.query;

public interface SelectQuery {

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void addJoin(Join join);

    void setRange(Range range);

    void addSelectColumn(Column column);
}
