// Stand-in for the host platform class com.adventnet.ncm.ncmee.NCMEEUtil: not the vendor code. NCM module state from the server settings and the device-to-probe map.
package com.adventnet.ncm.ncmee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings (conf/server.properties): NCM_INSTALLED=true when the NCM module is installed, NCM_BASE_BUILD = build of the
 * NCM base (default BUILD_NUMBER). The edition is the licence's: never the enterprise edition here. Devices are mapped
 * to their probe in the table NCMEEDeviceProbeMap.
 */
public class NCMEEUtil {

    /** Central's NCM base build (sent to probes in the ID reply). */
    public static int centralBaseBuild = readBaseBuild();

    private static final NCMEEUtil INSTANCE = new NCMEEUtil();

    public static NCMEEUtil getInstance() {
        return INSTANCE;
    }

    public boolean isValidInstallation() {
        return "true".equalsIgnoreCase(trim(NmsUtil.getParameter("NCM_INSTALLED")));
    }

    /** As LicenseUtil answers the standard edition: no licence grants the enterprise edition here. */
    public boolean isEnterpriseEdition() {
        return false;
    }

    public int getBaseBuildNumber() {
        return readBaseBuild();
    }

    /** Distinct values of table.column, as text. */
    public List<String> getUniqueKeys(String table, String column) throws DataAccessException {
        Set<String> keys = new LinkedHashSet<String>();
        DataObject rows = DataAccess.get(table, (Criteria) null);
        for (Iterator it = rows.getRows(table); it.hasNext(); ) {
            Object v = ((Row) it.next()).get(column);
            if (v != null) {
                keys.add(String.valueOf(v));
            }
        }
        return new ArrayList<String>(keys);
    }

    public void removeDevicesFromProbeMap(Long[] resourceIds) throws DataAccessException {
        if (resourceIds != null && resourceIds.length > 0) {
            DataAccess.delete(new Criteria(new Column("NCMEEDeviceProbeMap", "RESOURCEID"), resourceIds, 8));
        }
    }

    /** Maps the device to the probe it was added on (replacing an earlier mapping). */
    public void addDeviceToProbeMap(String resourceId, String probeName) throws DataAccessException {
        SystemProperties.replace("NCMEEDeviceProbeMap", "RESOURCEID", Long.valueOf(resourceId.trim()), "PROBENAME", probeName);
    }

    private static int readBaseBuild() {
        String v = trim(NmsUtil.getParameter("NCM_BASE_BUILD"));
        if (v == null) {
            v = trim(NmsUtil.getParameter("BUILD_NUMBER"));
        }
        try {
            return v == null ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String trim(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
