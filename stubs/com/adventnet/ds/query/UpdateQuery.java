// Stand-in for the host platform interface com.adventnet.ds.query.UpdateQuery: not the vendor code. UPDATE of one table: assignments plus a WHERE Criteria.
package com.adventnet.ds.query;

import java.io.Serializable;

public interface UpdateQuery extends Serializable {

    void setCriteria(Criteria criteria);

    void setUpdateColumn(String column, Object value);
}
