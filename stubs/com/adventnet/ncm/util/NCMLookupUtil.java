// Stand-in for the host platform class com.adventnet.ncm.util.NCMLookupUtil: not the vendor code. Hands out the NCM module's persistence service.
package com.adventnet.ncm.util;

import com.adventnet.persistence.Persistence;

public class NCMLookupUtil {

    private static final NCMLookupUtil INSTANCE = new NCMLookupUtil();

    /** Writes through DataAccess (Persistence's update). */
    private final Persistence persistence = new Persistence() {
    };

    public static NCMLookupUtil getInstance() {
        return INSTANCE;
    }

    public Persistence getPersistence() {
        return persistence;
    }
}
