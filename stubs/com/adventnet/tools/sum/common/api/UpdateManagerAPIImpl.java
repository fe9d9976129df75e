// Stand-in for the host platform class com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl: not the vendor code. Installed patch and compatibility answers of the update tool.
package com.adventnet.tools.sum.common.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * init({ConfPath, RootDir}) reads &lt;RootDir&gt;/&lt;ConfPath&gt;/server.properties: PRODUCT_NAME,
 * PRODUCT_VERSION and PATCH_VERSION (the installed patch; absent or empty = none).
 */
public class UpdateManagerAPIImpl {

    private static final int COMPATIBLE = 0;
    private static final int NEEDS_PATCH = 1;
    private static final int UNKNOWN = 3;

    private String productName;
    private String productVersion;
    private String patchVersion;
    private String message = "";

    public void init(Properties p) {
        Properties s = new Properties();
        File f = new File(new File(p.getProperty("RootDir", "."), p.getProperty("ConfPath", "conf")), "server.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                s.load(in);
            } catch (Exception e) {
                message = "Cannot read " + f + ": " + e;
            }
        }
        productName = value(s.getProperty("PRODUCT_NAME"));
        productVersion = value(s.getProperty("PRODUCT_VERSION"));
        patchVersion = value(s.getProperty("PATCH_VERSION"));
    }

    public String getCurrentPatchVersion() {
        return patchVersion;
    }

    /** 0 = the peer runs this product, version and patch; 3 = the peer sent no patch version; 1 = the peer needs a patch. */
    public int isCompatible(String product, String version, String patch, String patchDisplay,
                            String[] productContexts, String[] fpVersions, String[] indFpVersions) {
        String peer = "product " + value(product) + ", version " + value(version) + ", patch "
                + (value(patchDisplay) != null ? value(patchDisplay) : value(patch));
        String own = "product " + productName + ", version " + productVersion + ", patch " + patchVersion;
        if (value(patch) == null) {
            message = "The peer sent no patch version (" + peer + "); compatibility with " + own + " is unknown";
            return UNKNOWN;
        }
        if (same(product, productName, true) && same(version, productVersion, false) && same(patch, patchVersion, false)) {
            message = "The peer (" + peer + ") matches this server (" + own + ")";
            return COMPATIBLE;
        }
        message = "The peer (" + peer + ") differs from this server (" + own + "): it needs the patch of this server";
        return NEEDS_PATCH;
    }

    public String getMessage() {
        return message;
    }

    private static boolean same(String a, String b, boolean ignoreCase) {
        a = value(a);
        b = value(b);
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    private static String value(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
