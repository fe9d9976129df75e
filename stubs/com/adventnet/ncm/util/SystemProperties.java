// Stand-in for the host platform class com.adventnet.ncm.util.SystemProperties: not the vendor code. NCM key/value settings kept in the table NCMSystemProperties.
package com.adventnet.ncm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/** NCMSystemProperties (PROPNAME, PROPVAL). */
public class SystemProperties {

    private static final SystemProperties INSTANCE = new SystemProperties();

    public static SystemProperties getInstance() {
        return INSTANCE;
    }

    /** Stores key = value, replacing an earlier value. */
    public synchronized void put(String key, String value) throws DataAccessException {
        replace("NCMSystemProperties", "PROPNAME", key, "PROPVAL", value);
    }

    /** The row keyColumn = key of the table replaced by (key, value) (also NCMEEUtil's device-to-probe map). */
    public static void replace(String table, String keyColumn, Object key, String valueColumn, Object value) throws DataAccessException {
        DataAccess.delete(new Criteria(new Column(table, keyColumn), key, 0));
        Row row = new Row(table);
        row.set(keyColumn, key);
        row.set(valueColumn, value);
        DataObject d = new WritableDataObject();
        d.addRow(row);
        DataAccess.add(d);
    }
}
