// Stand-in for the host platform class com.adventnet.nms.fe.common.TableColumn: not the vendor code. One column of a UI table view (property, header, width in pixels).
package com.adventnet.nms.fe.common;

import java.io.Serializable;

public class TableColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String columnName;
    private final String displayName;
    private final int width;

    public TableColumn(String columnName, String displayName, int width) {
        this.columnName = columnName;
        this.displayName = displayName;
        this.width = width;
    }

    public String getColumnName() { return columnName; }

    public String getDisplayName() { return displayName; }

    public int getWidth() { return width; }
}
