// Stand-in for the host platform class com.adventnet.nms.fe.common.CustomViewException: not the vendor code. Checked failure of a custom-view operation.
package com.adventnet.nms.fe.common;

public class CustomViewException extends Exception {

    private static final long serialVersionUID = 1L;

    public CustomViewException(String msg) {
        super(msg);
    }
}
