// Stand-in for the host platform class com.adventnet.ds.query.Range: not the vendor code. Row window of a SelectQuery: 1-based start index and row count (0 = no limit).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startIndex;
    private final int numOfRows;

    public Range(int startIndex, int numOfRows) {
        this.startIndex = startIndex;
        this.numOfRows = numOfRows;
    }

    @Override
    public String toString() {
        return (numOfRows > 0 ? " LIMIT " + numOfRows : "") + (startIndex > 1 ? " OFFSET " + (startIndex - 1) : "");
    }
}
