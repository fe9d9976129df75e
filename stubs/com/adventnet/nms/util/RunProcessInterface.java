// Stand-in for the host platform interface com.adventnet.nms.util.RunProcessInterface: not the vendor code. Life cycle of a process class the host starts.
package com.adventnet.nms.util;

public interface RunProcessInterface {

    void callMain(String[] args);

    boolean isInitialized();

    void shutDown();
}
