// Stand-in for the host platform class com.adventnet.ncm.util.NCMLookupUtil: not the vendor code. Hands out the NCM module's persistence service.
package com.adventnet.ncm.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

public class NCMLookupUtil {

    private static final NCMLookupUtil INSTANCE = new NCMLookupUtil();

    /** Writes through DataAccess; a failure is thrown unchecked. */
    private final Persistence persistence = new Persistence() {
        public void update(DataObject d) {
            try {
                DataAccess.update(d);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("NCM update failed", e);
            }
        }
    };

    public static NCMLookupUtil getInstance() {
        return INSTANCE;
    }

    public Persistence getPersistence() {
        return persistence;
    }
}
