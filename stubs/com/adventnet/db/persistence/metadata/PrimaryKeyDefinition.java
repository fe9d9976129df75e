// Stand-in for the host platform class com.adventnet.db.persistence.metadata.PrimaryKeyDefinition: not the vendor code. Primary-key column names of a table in key order.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrimaryKeyDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<String> columns;

    public PrimaryKeyDefinition(List<String> columns) {
        this.columns = new ArrayList<>(columns);
    }

    /** Empty for a table without a primary key. */
    public List<String> getColumnList() {
        return Collections.unmodifiableList(columns);
    }

    @Override
    public String toString() {
        return "PK" + columns;
    }
}
