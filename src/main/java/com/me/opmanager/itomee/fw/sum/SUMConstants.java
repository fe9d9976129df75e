package com.me.opmanager.itomee.fw.sum;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;

/**
 * Smart update (PPM) paths inside the server home. They are built from PureUtils.rootDir and
 * FileConstants when this class is first used, so it must not be used before the host has set them.
 */
public class SUMConstants {

    /** Directory of the PPM files (no trailing separator). */
    public static final String SUM_DIR = PureUtils.rootDir + "ppm";

    /** Details of the PPM to be downloaded. */
    public static final String PPMPROPERTIES = SUM_DIR + File.separator + "ppm.properties";

    /** Logs of the smart update (smartUpdate.txt.N, upgradeController.log), ends with the separator. */
    public static final String SMT_UPD_LOGS_DIR = PureUtils.rootDir + "logs" + File.separator;

    public static final String LOGS_DIR = PureUtils.rootDir + "logs";

    /** Proxy of the probe (keys host, port). */
    public static final String PROXY_PROP = FileConstants.CONF_DIR + "ProxyServer.properties";

    /** Upgrade scripts of the home, run from the home with -localPort -isSSLEnabled -isProbe. */
    public static final String WIN_UPGRADE_BAT = FileConstants.CONF_DIR + "upgradeController.bat";
    public static final String LIN_UPGRADE_SH = FileConstants.CONF_DIR + "upgradeController.sh";
}
