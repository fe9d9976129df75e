package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The probe half of SPPRegionalSessionTest, run in its own JVM by ProbeJvm (args: Central's HTTP port, Central's
 * installation key). A fresh probe registers with its ID request, sends two batches and prints what it sees.
 */
public class SessionProbeMain {

    static final int POLLED_A = 9101;
    static final int POLLED_B = 9102;
    static final int BATCH = 9103;

    public static void main(String[] args) throws Exception {
        File home = TestHomes.home("SPPRegionalSessionTest-probe", TestHomes.PROBE);
        Path details = new File(home, "conf/NOCServerDetails.xml").toPath();
        Files.writeString(details, Files.readString(details).replace("NOCServerPort=\"8060\"", "NOCServerPort=\"" + args[0] + "\""));
        Files.writeString(new File(home, "conf/AuthenticationKey.properties").toPath(), "AuthenticationKey=" + args[1] + "\n");

        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        api.checkNOCProperties();
        api.registerForNotification(SPPIDRequestListener.ModuleID, new SPPIDRequestListener());
        api.registerForNotification(POLLED_A, new Printer(POLLED_A));
        api.registerForNotification(POLLED_B, new Printer(POLLED_B));
        while (!api.isRegionRegistered()) {
            Thread.sleep(200);
        }
        List<String> stored = TestHomes.query("SELECT AUTHKEY FROM EEPIKDetails WHERE REGIONID = 'PROBE1'");
        for (int i = 0; i < 100 && stored.isEmpty(); i++) { // SPPIDRequestListener stores it from a thread of its own
            Thread.sleep(100);
            stored = TestHomes.query("SELECT AUTHKEY FROM EEPIKDetails WHERE REGIONID = 'PROBE1'");
        }
        System.out.println("REGISTERED " + SPPRegionalSession.ID_REQUEST_STATUS + " " + DistributedProbeUtil.getAuthKey() + " "
                + stored + " " + NmsUtil.getProbeKey());

        SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(api.getNOCServerName(), api.getNOCServerPort());
        api.sendData(data("first"), BATCH, 1);
        String first = released(session);
        System.out.println("RELEASED first " + first);
        // the first batch's data ID once more, as the session writes a batch again when Central's ACK does not come
        // within a minute (or the reply to the write was lost): Central must not hand it on twice
        DataObject inner = data("again");
        inner.setNotificationType(BATCH);
        inner.setDataPriority(1);
        inner.setRegionID(api.getRegionID());
        Vector<DataObject> v = new Vector<DataObject>();
        v.add(inner);
        DataObject again = DataObjectUtil.getDataObject(v);
        again.setRegionID(api.getRegionID());
        again.setDataPriority(1);
        again.setDataID("H\t" + first.substring(2));
        SPPHttpRequest transport = new SPPHttpRequest(api.getNOCServerName(), api.getNOCServerPort());
        transport.initialize(null);
        transport.write(again);
        api.sendData(data("second"), BATCH, 1);
        System.out.println("RELEASED second " + released(session));
        Thread.sleep(Long.MAX_VALUE);
    }

    /** A DataObject holding &lt;Data value="..."/&gt;. */
    static DataObject data(String value) {
        Element e = XmlParseUtil.createNewDocument().createElement("Data");
        e.setAttribute("value", value);
        return DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(e));
    }

    /** Waits (up to 30 s) until the session holds no high-priority data (queued or unacknowledged); the last data IDs then. */
    private static String released(SPPRegionalSession session) throws Exception {
        Field f = SPPRegionalSession.class.getDeclaredField("high");
        f.setAccessible(true);
        Object q = f.get(session);
        Field waiting = q.getClass().getDeclaredField("waiting");
        Field batches = q.getClass().getDeclaredField("batches");
        waiting.setAccessible(true);
        batches.setAccessible(true);
        for (int i = 0; i < 300; i++) {
            synchronized (q) {
                if (((Vector) waiting.get(q)).isEmpty() && ((Vector) batches.get(q)).isEmpty()) {
                    Properties ids = new Properties();
                    try (InputStream in = new FileInputStream(FileHandler.getFilePath("communication/ProbeDataID.properties"))) {
                        ids.load(in);
                    }
                    return "H=" + ids.getProperty("H");
                }
            }
            Thread.sleep(100);
        }
        return "not acknowledged";
    }

    private static class Printer implements ModuleListener {
        private final int id;

        Printer(int id) {
            this.id = id;
        }

        public void setRequest(DataObject d) {
            System.out.println("POLLED " + id + " " + d.getElementData().getAttribute("value"));
        }

        public int getModuleID() {
            return id;
        }

        public void shutDown() {
        }
    }
}
