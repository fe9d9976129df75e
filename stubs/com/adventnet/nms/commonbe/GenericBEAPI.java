// Stand-in for the host platform interface com.adventnet.nms.commonbe.GenericBEAPI: not the vendor code. Readiness of the server back end.
package com.adventnet.nms.commonbe;

public interface GenericBEAPI {

    boolean isReadyForConnection();
}
