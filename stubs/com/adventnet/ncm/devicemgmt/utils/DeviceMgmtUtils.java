// Stand-in for the host platform class com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils: not the vendor code. Credential validity of NCM devices.
package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

public class DeviceMgmtUtils {

    private static final DeviceMgmtUtils INSTANCE = new DeviceMgmtUtils();

    public static DeviceMgmtUtils getInstance() {
        return INSTANCE;
    }

    /** Sets NCMResource.CREDENTIAL_VALID of those devices. */
    public void updateCredentialValidity(Long[] resourceIds, boolean valid) throws DataAccessException {
        if (resourceIds == null || resourceIds.length == 0) {
            return;
        }
        UpdateQuery q = new UpdateQueryImpl("NCMResource");
        q.setCriteria(new Criteria(new Column("NCMResource", "RESOURCEID"), resourceIds, 8));
        q.setUpdateColumn("CREDENTIAL_VALID", Boolean.valueOf(valid));
        DataAccess.update(q);
    }
}
