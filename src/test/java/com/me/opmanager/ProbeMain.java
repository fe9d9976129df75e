package com.me.opmanager;

import com.adventnet.nms.server.HostServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

/**
 * Main class of a probe JVM (ProbeJvm.startProbe): the host launcher, HostServer.main(args), with DB_URL set to this JVM's
 * test database (-Dopm.test.db). A line "Class#method" on stdin runs that public static no-argument method in the probe;
 * the answer on stdout is "RESULT Class#method &lt;its value, or the exception&gt;".
 */
public final class ProbeMain {

    private ProbeMain() {
    }

    public static void main(String[] args) {
        Thread actions = new Thread(ProbeMain::actions, "ProbeMain-actions");
        // Daemon, so reading stdin does not keep the JVM alive once the host ends.
        actions.setDaemon(true);
        actions.start();
        String[] host = new String[args.length + 1];
        host[0] = args[0];
        host[1] = "DB_URL=" + TestHomes.DB_URL;
        // The home first, then DB_URL, then the rest: [home, a] gives [home, DB_URL=..., a]. args
        // must not be empty.
        System.arraycopy(args, 1, host, 2, args.length - 1);
        HostServer.main(host);
    }

    private static void actions() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                Object result;
                try {
                    // A line without '#' throws in substring and is answered with that exception.
                    int hash = line.indexOf('#');
                    result = Class.forName(line.substring(0, hash)).getMethod(line.substring(hash + 1)).invoke(null);
                } catch (InvocationTargetException e) {
                    // Reports the method's own exception, not its wrapper.
                    result = e.getCause();
                } catch (Exception e) {
                    result = e;
                }
                System.out.println("RESULT " + line + " " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
