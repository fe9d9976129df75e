// Stand-in for the host platform class com.adventnet.ncm.util.EOLUtil: not the vendor code. Files NCM devices as end-of-life or not.
package com.adventnet.ncm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * End-of-life facts per sysOID are in NCMEOLInfo (SYSOID, EOL_DATE). A device is filed in
 * NCMDeviceEOL (RESOURCEID, SYSOID, EOL_DATE) when its sysOID has such a row, otherwise in
 * NCMDeviceNotEOL (RESOURCEID, SYSOID).
 */
public class EOLUtil {

    /** Records the device's sysOID and files it by that sysOID's EOL facts. */
    public static void updateEOLData(long resourceId, String sysOID) throws DataAccessException {
        file(resourceId, sysOID);
    }

    /** Files the device again with the sysOID already recorded for it (none: not EOL). */
    public static void defineEOLNotEOLAndPutInRespectiveTable(long resourceId) throws DataAccessException {
        Object sysOID = null;
        for (String table : new String[]{"NCMDeviceEOL", "NCMDeviceNotEOL"}) {
            Row r = DataAccess.get(table, byDevice(table, resourceId)).getFirstRow(table);
            if (r != null && r.get("SYSOID") != null) {
                sysOID = r.get("SYSOID");
            }
        }
        file(resourceId, sysOID == null ? null : String.valueOf(sysOID));
    }

    private static void file(long resourceId, String sysOID) throws DataAccessException {
        Row info = null;
        if (sysOID != null) {
            info = DataAccess.get("NCMEOLInfo", new Criteria(new Column("NCMEOLInfo", "SYSOID"), sysOID, 0)).getFirstRow("NCMEOLInfo");
        }
        DataAccess.delete(byDevice("NCMDeviceEOL", resourceId));
        DataAccess.delete(byDevice("NCMDeviceNotEOL", resourceId));
        Row row = new Row(info != null ? "NCMDeviceEOL" : "NCMDeviceNotEOL");
        row.set("RESOURCEID", Long.valueOf(resourceId));
        row.set("SYSOID", sysOID);
        if (info != null) {
            row.set("EOL_DATE", info.get("EOL_DATE"));
        }
        DataObject d = new WritableDataObject();
        d.addRow(row);
        DataAccess.add(d);
    }

    private static Criteria byDevice(String table, long resourceId) {
        return new Criteria(new Column(table, "RESOURCEID"), Long.valueOf(resourceId), 0);
    }
}
