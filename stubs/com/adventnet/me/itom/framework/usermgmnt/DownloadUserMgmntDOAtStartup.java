// Stand-in for the host platform class com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOAtStartup: not the vendor code. Packs the user-management tables for a starting probe.
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

import java.lang.reflect.InvocationTargetException;

/**
 * getDataForProbe(): every row of the user-management tables (users' roles, role grants, operations,
 * user-to-customer map) in one persistence DataObject, wrapped as the communication framework's
 * message by GetModuleListener.toDataObject.
 */
public class DownloadUserMgmntDOAtStartup {

    private static final String[] TABLES = {"AuthOperation", "AuthRoleOperation", "AuthUserRole", "UsertoCustomerMap"};

    /** Returns the framework DataObject (typed by the caller) holding the tables; a table that cannot be read is left out. */
    @SuppressWarnings("unchecked")
    public static <T> T getDataForProbe() {
        DataObject all = new WritableDataObject();
        for (String table : TABLES) {
            try {
                all.append(DataAccess.get(table, (Criteria) null));
            } catch (Exception e) {
                NmsLogMgr.MISCERR.fail("User management table " + table + " not sent to the probe", e);
            }
        }
        try {
            return (T) GetModuleListener.getInstance().toDataObject(all);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot wrap the user management data", e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot wrap the user management data", e);
        }
    }
}
