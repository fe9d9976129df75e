/*
 * Records, per module name, whether that module is initialised, in one static table; a later call
 * replaces the earlier value.
 */
package com.me.opmanager.extranet.utils.server;

import java.util.Hashtable;

public class RMEServerUtil {

    /** Module name -> initialised. */
    private static final Hashtable moduleInitialized = new Hashtable();

    public static void setIsModuleInitialized(String module, boolean initialized) {
        moduleInitialized.put(module, Boolean.valueOf(initialized));
    }
}
