// Stand-in for the host platform class com.adventnet.nms.util.FileConstants: not the vendor code. Paths inside the server home, set by HostServer.init.
package com.adventnet.nms.util;

public class FileConstants {

    public static String CONF_DIR;
    public static String STATE_DIR;
    public static String DBPARAMS_CONF;
    public static String NOCSERVERDETAILS_XML;
    public static String EE_ERROR_PROPERTIES;
    public static String EE_BUILDNO_PROPERTIES;
    /** Relative to PureUtils.rootDir. */
    public static String FLUIDICV2_IMG_DIR;
    public static String SUPPORT_DIR;
    public static String PATCH_DIR;
    public static String CLASSES_DIR;
    public static String NCM_DYNAMIC_DT_FILE;
    public static String NCM_DT_MSG_PARSER_DIR;
    public static String NCMEE_STARTUP_DOWNLOAD_FILE_PATH;
}
