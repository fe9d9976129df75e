// Stand-in for the host platform class com.adventnet.me.itom.framework.ITOMObjectInputStream: not the vendor code. Deserialising stream with a class allow-list.
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * The top-level object must be of the class given to setClassName (when given); every class in the
 * stream must be on the allow-list: JDK values and collections (java.lang boxes and strings,
 * java.math, java.util, java.util.concurrent, java.sql dates), arrays of those or of primitives,
 * the JDK's own DOM implementation (NCM messages carry Documents), the persistence, query,
 * table-metadata and com.me.opmanager classes, and the poll bean PolledData (a probe's polled data).
 * Anything else (proxies, other libraries, other JDK classes such as java.io.File or java.net.URL) is
 * refused before it is instantiated.
 */
public class ITOMObjectInputStream extends ObjectInputStream {

    private static final String[] PACKAGES = {"java.util", "java.util.concurrent", "java.util.concurrent.locks", "java.math"};
    private static final String[] PREFIXES = {"com.me.opmanager.", "com.adventnet.persistence.",
            "com.adventnet.ds.query.", "com.adventnet.db.persistence.metadata.", "com.sun.org.apache.xerces.internal.dom."};
    private static final String[] CLASSES = {"java.lang.Object", "java.lang.String", "java.lang.Boolean",
            "java.lang.Byte", "java.lang.Character", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
            "java.lang.Float", "java.lang.Double", "java.lang.Number", "java.lang.Enum", "java.lang.StringBuilder",
            "java.lang.StringBuffer", "java.sql.Timestamp", "java.sql.Date", "java.sql.Time", "com.adventnet.nms.poll.PolledData"};

    private String className;
    private boolean first = true;

    public ITOMObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    /** Sets the class the top-level object must have. */
    public void setClassName(String className) {
        this.className = className;
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        if (first) {
            first = false;
            if (className != null && !className.equals(name)) {
                throw new InvalidClassException(name, "expected an object of class " + className);
            }
        }
        if (!isAllowed(name)) {
            throw new InvalidClassException(name, "class not allowed in this stream");
        }
        return super.resolveClass(desc);
    }

    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
        throw new InvalidClassException("proxy", "proxy classes are not allowed in this stream");
    }

    static boolean isAllowed(String name) {
        if (name.startsWith("[")) {
            String element = name.replaceFirst("^\\[+", "");
            if (element.length() == 1) {
                return true;
            }
            return element.startsWith("L") && element.endsWith(";") && isAllowed(element.substring(1, element.length() - 1));
        }
        for (String c : CLASSES) {
            if (c.equals(name)) {
                return true;
            }
        }
        for (String p : PREFIXES) {
            if (name.startsWith(p)) {
                return true;
            }
        }
        int dot = name.lastIndexOf('.');
        String pkg = dot < 0 ? "" : name.substring(0, dot);
        for (String p : PACKAGES) {
            if (p.equals(pkg)) {
                return true;
            }
        }
        return false;
    }
}
