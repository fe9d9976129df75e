// Stand-in for the host platform class com.adventnet.ncm.devicemgmt.devicetemplate.NewDeviceTemplate: not the vendor code. Edits of a device template's protocols, operations and devices.
package com.adventnet.ncm.devicemgmt.devicetemplate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Tables as in DeviceTemplateMgr. */
public class NewDeviceTemplate {

    private static final NewDeviceTemplate INSTANCE = new NewDeviceTemplate();

    public static NewDeviceTemplate getInstance() {
        return INSTANCE;
    }

    /** Deletes the template's operations of that execution group for those protocols. */
    public void deleteOperation(long templateId, String executionGroupId, String[] protocolIds) throws DataAccessException {
        Long[] ids = longs(protocolIds);
        if (ids.length == 0) {
            return;
        }
        DataAccess.delete(DeviceTemplateMgr.byTemplate("NCMDTOperation", templateId)
                .and(new Criteria(new Column("NCMDTOperation", "EXECUTIONGROUPID"), executionGroupId, 0))
                .and(new Criteria(new Column("NCMDTOperation", "PROTOCOLID"), ids, 8)));
    }

    /** Removes those protocols from the template, with their operations and the template devices' credentials for them. */
    public void deleteProtocol(long templateId, String[] protocolIds) throws DataAccessException {
        Long[] ids = longs(protocolIds);
        if (ids.length == 0) {
            return;
        }
        List<Long> devices = devicesOf(templateId);
        if (!devices.isEmpty()) {
            DataAccess.delete(new Criteria(new Column("NCMCredentialValue", "RESOURCEID"), devices.toArray(new Long[0]), 8)
                    .and(new Criteria(new Column("NCMCredentialValue", "PROTOCOLID"), ids, 8)));
        }
        for (String table : new String[]{"NCMDTOperation", "NCMDTProtocol"}) {
            DataAccess.delete(DeviceTemplateMgr.byTemplate(table, templateId)
                    .and(new Criteria(new Column(table, "PROTOCOLID"), ids, 8)));
        }
    }

    /** For each NCMDTResourceMap row of rows, records the template on the device (NCMResource.DEVICETEMPLATEID). */
    public void associateToResourceTable(DataObject rows) throws DataAccessException {
        for (Iterator it = rows.getRows("NCMDTResourceMap"); it.hasNext(); ) {
            Row link = (Row) it.next();
            UpdateQuery q = new UpdateQueryImpl("NCMResource");
            q.setCriteria(new Criteria(new Column("NCMResource", "RESOURCEID"), link.get("RESOURCEID"), 0));
            q.setUpdateColumn("DEVICETEMPLATEID", link.get("DEVICETEMPLATEID"));
            DataAccess.update(q);
        }
    }

    /** Gives every device of the template a credential row (NCMCredentialValue) for each protocol row (NCMDTProtocol) of protocols, keeping rows already there. */
    public void associateToNCMCredentialValueTable(Long templateId, DataObject protocols) throws DataAccessException {
        List<Long> devices = devicesOf(templateId.longValue());
        List<Long> ids = DeviceTemplateMgr.values(protocols.getRows("NCMDTProtocol"), "PROTOCOLID");
        if (devices.isEmpty() || ids.isEmpty()) {
            return;
        }
        Set<String> present = new HashSet<String>();
        DataObject existing = DataAccess.get("NCMCredentialValue", new Criteria(new Column("NCMCredentialValue", "RESOURCEID"), devices.toArray(new Long[0]), 8));
        for (Iterator it = existing.getRows("NCMCredentialValue"); it.hasNext(); ) {
            Row r = (Row) it.next();
            present.add(r.get("RESOURCEID") + "/" + r.get("PROTOCOLID"));
        }
        DataObject d = new WritableDataObject();
        for (Long device : devices) {
            for (Long protocol : ids) {
                if (!present.add(device + "/" + protocol)) {
                    continue;
                }
                Row row = new Row("NCMCredentialValue");
                row.set("RESOURCEID", device);
                row.set("PROTOCOLID", protocol);
                d.addRow(row);
            }
        }
        if (!d.isEmpty()) {
            DataAccess.add(d);
        }
    }

    private static List<Long> devicesOf(long templateId) throws DataAccessException {
        return DeviceTemplateMgr.values(DataAccess.get("NCMResource", DeviceTemplateMgr.byTemplate("NCMResource", templateId))
                .getRows("NCMResource"), "RESOURCEID");
    }

    private static Long[] longs(String[] ids) {
        List<Long> out = new ArrayList<Long>();
        if (ids != null) {
            for (String id : ids) {
                if (id != null && !id.trim().isEmpty()) {
                    out.add(Long.valueOf(id.trim()));
                }
            }
        }
        return out.toArray(new Long[0]);
    }
}
