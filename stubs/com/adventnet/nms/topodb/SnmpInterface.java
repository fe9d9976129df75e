// Stand-in for the host platform class com.adventnet.nms.topodb.SnmpInterface: not the vendor code. Interface MO (properties parentNode, ifIndex, ... kept like every MO field).
package com.adventnet.nms.topodb;

public class SnmpInterface extends ManagedObject {

    private static final long serialVersionUID = 1L;
}
