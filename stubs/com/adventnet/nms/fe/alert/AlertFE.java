// Stand-in for the host platform class com.adventnet.nms.fe.alert.AlertFE: not the vendor code. Hands out the alarm-view session bean (views in table CustomView) once the fault module (AlertAPI) is registered.
package com.adventnet.nms.fe.alert;

import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.util.NmsUtil;

public class AlertFE {

    private static final AlertSessionBean SESSION = new AlertSessionBean();

    public static AlertSessionBean getAlertSession() throws ModuleNotInitializedException {
        if (NmsUtil.getAPI("AlertAPI") == null) {
            throw new ModuleNotInitializedException("Alert module not initialized");
        }
        return SESSION;
    }
}
