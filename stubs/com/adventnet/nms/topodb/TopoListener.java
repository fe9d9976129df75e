// Stand-in for the host platform interface com.adventnet.nms.topodb.TopoListener: not the vendor code. Told by TopoAPI.deleteObjectAndSubElements with a PROPS/LEVEL/DATA tree.
package com.adventnet.nms.topodb;

import com.adventnet.nms.util.XMLNode;

public interface TopoListener {

    /** node: children PROPS (parentkey = deleted root), LEVEL (level, when given), DATA (one per deleted MO). */
    boolean deleteObject(XMLNode node);
}
