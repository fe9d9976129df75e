// Stand-in for the host platform class com.adventnet.security.authorization.OperationObject: not the vendor code. One operation of the authorisation tree (rows of AuthOperation).
package com.adventnet.security.authorization;

public class OperationObject implements java.io.Serializable {
    private final String name;

    public OperationObject(String name) {
        this.name = name;
    }

    public String getOperationName() {
        return name;
    }
}
