// Stand-in for the host platform class com.adventnet.ds.query.Criteria: not the vendor code. WHERE-clause tree rendered as PostgreSQL SQL (0 equal, 8 IN, 11 ends with, 14 BETWEEN).
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Collection;

public class Criteria implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, null, null, null);
    }

    private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right, String operator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria other) {
        return new Criteria(null, null, -1, this, other, "AND");
    }

    public Criteria or(Criteria other) {
        return new Criteria(null, null, -1, this, other, "OR");
    }

    /** The column of this criterion, or of its first part when combined. */
    public Column getColumn() {
        return column != null ? column : left.getColumn();
    }

    /** The condition as SQL; values are quoted literals, so PostgreSQL reads them as the column's type. */
    @Override
    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        switch (comparator) {
            case 0:
                return value == null ? column + " IS NULL" : column + " = " + literal(value);
            case 8: {
                Object[] values = value instanceof Object[] ? (Object[]) value
                        : value instanceof Collection ? ((Collection<?>) value).toArray() : new Object[] {value};
                if (values.length == 0) {
                    return "FALSE";
                }
                StringBuilder sb = new StringBuilder(column.toString()).append(" IN (");
                for (int i = 0; i < values.length; i++) {
                    sb.append(i > 0 ? ", " : "").append(literal(values[i]));
                }
                return sb.append(")").toString();
            }
            case 11:
                return column + " LIKE " + literal("%" + String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"));
            case 14: {
                Object[] range = (Object[]) value;
                return column + " BETWEEN " + literal(range[0]) + " AND " + literal(range[1]);
            }
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator + " on " + column);
        }
    }

    /** SQL literal of a value: NULL or a quoted string (standard_conforming_strings). */
    static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof byte[]) {
            StringBuilder sb = new StringBuilder("'\\x");
            for (byte b : (byte[]) v) {
                sb.append(String.format("%02x", b));
            }
            return sb.append("'").toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
