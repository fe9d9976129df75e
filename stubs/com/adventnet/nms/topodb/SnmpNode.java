// Stand-in for the host platform class com.adventnet.nms.topodb.SnmpNode: not the vendor code. SNMP-managed device MO (a Node).
package com.adventnet.nms.topodb;

public class SnmpNode extends Node {

    private static final long serialVersionUID = 1L;
}
