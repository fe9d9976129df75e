// Stand-in for the host platform interface com.adventnet.persistence.Persistence: not the vendor code. Instance-style persistence service; update writes through DataAccess.
package com.adventnet.persistence;

public interface Persistence {

    default void update(DataObject dataObject) throws DataAccessException {
        DataAccess.update(dataObject);
    }
}
