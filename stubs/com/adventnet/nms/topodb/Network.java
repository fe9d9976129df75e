// Stand-in for the host platform class com.adventnet.nms.topodb.Network: not the vendor code. Network MO; its nodes and addresses name it in parentNet/parentNets.
package com.adventnet.nms.topodb;

public class Network extends ManagedObject {

    private static final long serialVersionUID = 1L;
}
