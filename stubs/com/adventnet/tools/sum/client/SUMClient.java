// Stand-in for the host platform class com.adventnet.tools.sum.client.SUMClient: not the vendor code. Runs the home's update tool against the Central server.
package com.adventnet.tools.sum.client;

import com.adventnet.nms.util.NmsLogMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * doSmartUpdate() runs the update tool of the home, bin/UpdateManager.sh (bin\UpdateManager.bat on
 * Windows), with the arguments: Central host, Central port, mode, configuration directory, country,
 * language; the tool downloads and applies the update Central offers. Output is appended to
 * logs/sumout.txt. True when the tool exits with 0; false when it is missing or fails.
 */
public class SUMClient {

    public static int GUI_MODE = 1;

    private final String host;
    private final int port;
    private final int mode;
    private final String home;
    private final String confDir;
    private final String country;
    private final String language;

    public SUMClient(String host, int port, int mode, String home, String confDir, String country, String language) {
        this.host = host;
        this.port = port;
        this.mode = mode;
        this.home = home;
        this.confDir = confDir;
        this.country = country;
        this.language = language;
    }

    public boolean doSmartUpdate() {
        boolean windows = File.separatorChar == '\\';
        File tool = new File(new File(home, "bin"), windows ? "UpdateManager.bat" : "UpdateManager.sh");
        if (!tool.isFile()) {
            NmsLogMgr.MISCERR.log("Update tool not found: " + tool, 1);
            return false;
        }
        List<String> cmd = new ArrayList<String>();
        if (windows) {
            cmd.add("cmd");
            cmd.add("/C");
        } else {
            cmd.add("sh");
        }
        cmd.add(tool.getAbsolutePath());
        cmd.add(host);
        cmd.add(String.valueOf(port));
        cmd.add(String.valueOf(mode));
        cmd.add(confDir);
        cmd.add(country);
        cmd.add(language);
        try {
            File logs = new File(home, "logs");
            logs.mkdirs();
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File(home)).redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logs, "sumout.txt")));
            return pb.start().waitFor() == 0;
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Update tool failed: " + tool, e);
            return false;
        }
    }
}
