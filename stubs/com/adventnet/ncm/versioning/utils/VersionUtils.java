// Stand-in for the host platform class com.adventnet.ncm.versioning.utils.VersionUtils: not the vendor code. Reads a stream into bytes.
package com.adventnet.ncm.versioning.utils;

import java.io.IOException;
import java.io.InputStream;

public class VersionUtils {

    /** All bytes of the stream (closed afterwards); empty for null. */
    public static byte[] getByteArrayFromStream(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }
}
