// Stand-in for the host platform class com.adventnet.management.log.SystemUtil: not the vendor code. The server console stream.
package com.adventnet.management.log;

import java.io.PrintStream;

public class SystemUtil {

    /** Server console: the JVM's standard output. */
    public static PrintStream cout = System.out;
}
