// Stand-in for the host platform class com.adventnet.nms.topodb.IpAddress: not the vendor code. Interface-address MO; getParentNet() reads the parentNet property.
package com.adventnet.nms.topodb;

public class IpAddress extends ManagedObject {

    private static final long serialVersionUID = 1L;

    public String getParentNet() {
        return getUserProperty("parentNet");
    }
}
