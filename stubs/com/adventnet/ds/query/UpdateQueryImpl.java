// Stand-in for the host platform class com.adventnet.ds.query.UpdateQueryImpl: not the vendor code. The UpdateQuery implementation; toString() renders the PostgreSQL UPDATE.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void setUpdateColumn(String column, Object value) {
        values.put(column, value);
    }

    /** UPDATE table SET col = 'value', ... [WHERE criteria]; values are quoted literals read as the column's type. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            sb.append(first ? "" : ", ").append(e.getKey()).append(" = ").append(Criteria.literal(e.getValue()));
            first = false;
        }
        if (criteria != null) {
            sb.append(" WHERE ").append(criteria);
        }
        return sb.toString();
    }
}
