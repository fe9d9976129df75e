// Stand-in for the host platform class com.adventnet.ncm.api.impl.InventoryRESTApiModule: not the vendor code. Deletes NCM devices and their rows.
package com.adventnet.ncm.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InventoryRESTApiModule {

    /** Result codes of deleteDevice. */
    private static final int DELETED = 3001;
    private static final int INVALID_IDS = 3002;
    private static final int SOME_NOT_FOUND = 5051;

    private static final String[] DEVICE_TABLES = {"NCMCredentialValue", "NCMDTResourceMap", "NCMDeviceEOL",
            "NCMDeviceNotEOL", "NCMResourceCompStatus", "NCMResource"};

    /**
     * Deletes the devices "id1,id2,..." (userId: the acting user, not restricted here): 3001 when all
     * were deleted, 5051 when some were not there, 3002 when the list holds no id.
     */
    public int deleteDevice(long userId, String ids) throws DataAccessException {
        List<Long> list = new ArrayList<Long>();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            try {
                if (!id.trim().isEmpty()) {
                    list.add(Long.valueOf(id.trim()));
                }
            } catch (NumberFormatException e) {
                return INVALID_IDS;
            }
        }
        if (list.isEmpty()) {
            return INVALID_IDS;
        }
        Long[] resourceIds = list.toArray(new Long[0]);
        int found = DataAccess.get("NCMResource", inIds("NCMResource", resourceIds)).size("NCMResource");
        delete(resourceIds);
        return found == resourceIds.length ? DELETED : SOME_NOT_FOUND;
    }

    /** Removes the devices of map.get("DEVICE_IDS") (Long[]) with all their NCM rows. */
    public void removeDevice(HashMap map) throws DataAccessException {
        Long[] resourceIds = (Long[]) map.get("DEVICE_IDS");
        if (resourceIds != null && resourceIds.length > 0) {
            delete(resourceIds);
        }
    }

    private static void delete(Long[] resourceIds) throws DataAccessException {
        for (String table : DEVICE_TABLES) {
            DataAccess.delete(inIds(table, resourceIds));
        }
    }

    private static Criteria inIds(String table, Long[] resourceIds) {
        return new Criteria(new Column(table, "RESOURCEID"), resourceIds, 8);
    }
}
