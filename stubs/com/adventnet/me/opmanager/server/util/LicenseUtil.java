// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.LicenseUtil: not the vendor code. Licence edition: always the standard (non-MSP) edition, no licence is granted here.
package com.adventnet.me.opmanager.server.util;

public class LicenseUtil {
    /** Edition name of the standard (non-MSP) edition; "OPMMSP" would be MSP, which no stand-in grants. */
    public static final String STANDARD_EDITION = "OPMEE";
    private static LicenseUtil instance;

    public static synchronized LicenseUtil getInstance() {
        if (instance == null) {
            instance = new LicenseUtil();
        }
        return instance;
    }

    public String getLicenseTypeString() {
        return STANDARD_EDITION;
    }
}
