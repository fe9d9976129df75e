// Stand-in for the host platform class com.adventnet.ncm.devicemgmt.devicetemplate.DeviceTemplateMgr: not the vendor code. Device templates: deletion and the dynamic template schema.
package com.adventnet.ncm.devicemgmt.devicetemplate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Templates: NCMDeviceTemplate, their protocols NCMDTProtocol, operations NCMDTOperation, devices
 * NCMDTResourceMap and NCMResource.DEVICETEMPLATEID, device credentials NCMCredentialValue.
 */
public class DeviceTemplateMgr {

    private static final DeviceTemplateMgr INSTANCE = new DeviceTemplateMgr();
    private static volatile Map<String, Element> dynamicTables = Collections.emptyMap();

    public static DeviceTemplateMgr getInstance() {
        return INSTANCE;
    }

    /** Reloads the DTTable elements of FileConstants.NCM_DYNAMIC_DT_FILE (by name attribute); none when the file is absent. */
    public static void populateDynamicDTSchema() throws Exception {
        Map<String, Element> tables = new HashMap<String, Element>();
        File f = new File(FileConstants.NCM_DYNAMIC_DT_FILE);
        if (f.isFile()) {
            NodeList list = XmlUtil.parseXML(f).getElementsByTagName("DTTable");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                tables.put(e.getAttribute("name"), e);
            }
        }
        dynamicTables = tables;
    }

    /**
     * Deletes the template with its protocols, operations and device links; the devices' credentials
     * for its protocols go too. A template still used by devices is deleted only when force is true.
     */
    public void deleteDeviceTemplate(long templateId, boolean force) throws DataAccessException {
        Long id = Long.valueOf(templateId);
        List<Long> devices = values(DataAccess.get("NCMResource", byTemplate("NCMResource", id)).getRows("NCMResource"), "RESOURCEID");
        if (!devices.isEmpty() && !force) {
            throw new IllegalStateException("Device template " + templateId + " is used by " + devices.size() + " devices");
        }
        List<Long> protocols = values(DataAccess.get("NCMDTProtocol", byTemplate("NCMDTProtocol", id)).getRows("NCMDTProtocol"), "PROTOCOLID");
        if (!devices.isEmpty() && !protocols.isEmpty()) {
            DataAccess.delete(new Criteria(new Column("NCMCredentialValue", "RESOURCEID"), devices.toArray(new Long[0]), 8)
                    .and(new Criteria(new Column("NCMCredentialValue", "PROTOCOLID"), protocols.toArray(new Long[0]), 8)));
        }
        UpdateQuery q = new UpdateQueryImpl("NCMResource");
        q.setCriteria(byTemplate("NCMResource", id));
        q.setUpdateColumn("DEVICETEMPLATEID", null);
        DataAccess.update(q);
        for (String table : new String[]{"NCMDTResourceMap", "NCMDTOperation", "NCMDTProtocol", "NCMDeviceTemplate"}) {
            DataAccess.delete(byTemplate(table, id));
        }
    }

    static Criteria byTemplate(String table, Long templateId) {
        return new Criteria(new Column(table, "DEVICETEMPLATEID"), templateId, 0);
    }

    static List<Long> values(Iterator rows, String column) throws DataAccessException {
        List<Long> out = new ArrayList<Long>();
        while (rows.hasNext()) {
            Object v = ((Row) rows.next()).get(column);
            if (v != null) {
                out.add(((Number) v).longValue());
            }
        }
        return out;
    }
}
