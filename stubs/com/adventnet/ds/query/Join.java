// Stand-in for the host platform class com.adventnet.ds.query.Join: not the vendor code. Join of a referenced table on column pairs, rendered as a LEFT JOIN.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;

    /**
     * Types 1 and 2 both keep the base rows without a match (LEFT JOIN): the callers of 2 read back
     * base rows that have no referenced row (ProbeAuthenticationHandler's installationKey).
     */
    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int type) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns.clone();
        this.referencedColumns = referencedColumns.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(" LEFT JOIN ").append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sb.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
              .append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sb.toString();
    }
}
