// Stand-in for the host platform class com.adventnet.ncm.api.RESTApiQueryUtil: not the vendor code. NCM configlet-to-template associations and id parsing.
package com.adventnet.ncm.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Configlets exported as flows live in NCMFlowConfiglet, promoted ones in NCMPromotedConfiglet (CONFIGLETID, TEMPLATEID). */
public class RESTApiQueryUtil {

    private static final RESTApiQueryUtil INSTANCE = new RESTApiQueryUtil();

    public static RESTApiQueryUtil getInstance() {
        return INSTANCE;
    }

    public void deleteFlowExportedConfiglet(Long configletId, Long templateId) throws DataAccessException {
        delete("NCMFlowConfiglet", configletId, templateId);
    }

    public void deletePromotedConfiglet(Long configletId, Long templateId) throws DataAccessException {
        delete("NCMPromotedConfiglet", configletId, templateId);
    }

    /** Adds one NCMFlowConfiglet row; the map's keys are its column names (any case). */
    public void addFlowConfiglet(HashMap map) throws DataAccessException {
        Row row = new Row("NCMFlowConfiglet");
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            row.set(String.valueOf(e.getKey()).toUpperCase(), e.getValue());
        }
        DataObject d = new WritableDataObject();
        d.addRow(row);
        DataAccess.add(d);
    }

    /** The ids as Longs; blank or non-numeric entries are left out. */
    public Long[] getLongArray(String[] ids) {
        List<Long> out = new ArrayList<Long>();
        if (ids != null) {
            for (String id : ids) {
                try {
                    if (id != null && !id.trim().isEmpty()) {
                        out.add(Long.valueOf(id.trim()));
                    }
                } catch (NumberFormatException e) {
                    NmsLogMgr.MISCERR.log("Not a resource id: " + id, 2);
                }
            }
        }
        return out.toArray(new Long[0]);
    }

    private static void delete(String table, Long configletId, Long templateId) throws DataAccessException {
        DataAccess.delete(new Criteria(new Column(table, "CONFIGLETID"), configletId, 0)
                .and(new Criteria(new Column(table, "TEMPLATEID"), templateId, 0)));
    }
}
