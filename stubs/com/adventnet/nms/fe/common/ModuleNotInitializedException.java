// Stand-in for the host platform class com.adventnet.nms.fe.common.ModuleNotInitializedException: not the vendor code. Checked: the requested UI module is not started yet.
package com.adventnet.nms.fe.common;

public class ModuleNotInitializedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModuleNotInitializedException(String msg) {
        super(msg);
    }
}
