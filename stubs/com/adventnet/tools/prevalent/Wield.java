// Stand-in for the host platform class com.adventnet.tools.prevalent.Wield: not the vendor code. Licence hook that never grants a module.
package com.adventnet.tools.prevalent;

/** No licence can be had here: every module is reported absent, whatever the settings say. */
public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    public boolean isModulePresent(String module) {
        return false;
    }
}
