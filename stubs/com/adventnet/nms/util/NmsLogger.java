// Stand-in for the host platform class com.adventnet.nms.util.NmsLogger: not the vendor code. A named log channel writing to <rootDir>logs/<name>.txt.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Named log channel. Lines go to stdout until PureUtils.rootDir is set, then to
 * &lt;rootDir&gt;logs/&lt;name&gt;.txt. A line is written when its level is at most the
 * LOG_LEVEL server parameter (default 4: everything). Thread-safe, never throws.
 */
public class NmsLogger {

    private final String name;
    private PrintWriter out;
    private String openFor;

    public NmsLogger(String name) {
        this.name = name;
    }

    public void log(String msg, int level) {
        if (level <= verbosity()) {
            write(msg, level, null);
        }
    }

    public void fail(String msg, Throwable t) {
        write(msg, 1, t);
    }

    private synchronized void write(String msg, int level, Throwable t) {
        try {
            PrintWriter w = writer();
            String stamp = new SimpleDateFormat("dd MMM yyyy HH:mm:ss:SSS").format(new Date());
            w.println("[" + stamp + "]|[" + name + "]|[" + Thread.currentThread().getName() + "]|[" + level + "]|" + msg);
            if (t != null) {
                t.printStackTrace(w);
            }
            w.flush();
        } catch (Throwable ignored) {
        }
    }

    private PrintWriter writer() {
        String root = PureUtils.rootDir;
        if (root == null) {
            return new PrintWriter(System.out);
        }
        if (out == null || !root.equals(openFor)) {
            if (out != null) {
                out.close();
            }
            out = null;
            try {
                File dir = new File(root, "logs");
                dir.mkdirs();
                out = new PrintWriter(new FileWriter(new File(dir, name + ".txt"), true));
                openFor = root;
            } catch (Exception e) {
                return new PrintWriter(System.out);
            }
        }
        return out;
    }

    private static int verbosity() {
        try {
            String v = NmsUtil.getParameter("LOG_LEVEL");
            return v == null ? 4 : Integer.parseInt(v.trim());
        } catch (Throwable e) {
            return 4;
        }
    }
}
