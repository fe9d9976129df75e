/*
 * Runs the probe side of the link with Central: priority 0 data and the ID and patch-version
 * requests are exchanged at once, other data is batched per queue and rewritten until
 * acknowledged, and archive files are zipped and posted. Most traffic goes through exchange, which
 * takes the transport from currentTransport and feeds its result to connected, where failures are
 * counted and switchTo rebuilds the transport under linkLock. The two daemon threads started in
 * the constructor share the Batches queues (each guarded by its own monitor), the lastIDs counters
 * (guarded by lastIDs and saved to disk on each change) and sendLock, which wakes the sender when
 * high data arrives or the session stops. Acknowledgements come back as published DATA_ACK data
 * through AckListener, which trims acknowledged batches from the front of their queue.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;
import com.me.opmanager.extranet.remote.communication.https.probe.SPPHttpsRequest;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The probe's session with Central, the probe's mirror of SPPNOCHandler.
 * Priority 0 data is written at once and Central's reply is published to the probe's listeners.
 * Other data waits in two queues (priority 1: H, others: L) and goes out in batches: a DataObject holding a
 * Vector of DataObjects, with data ID "H\t&lt;n&gt;" / "L\t&lt;n&gt;" (n increasing per queue, kept in
 * state/communication/ProbeDataID.properties). A batch is kept until Central acknowledges it (type 17,
 * &lt;AckData ACK_DATA_ID="H\t&lt;n&gt;"/&gt; releases every batch of that queue up to n); one not acknowledged
 * within ACK_TIMEOUT of the last write is written again with the same ID (Central drops IDs it already has).
 * One thread polls Central (read) and publishes what it gets; another sends the batches. Both wait until the
 * ID request is answered, the poll also until the patch-version response is handled. After Retries failed exchanges
 * the session switches to the standby Central (when failover is on) and back to the primary every
 * ReEstablishInterval seconds.
 */
public class SPPRegionalSession extends ListenerRegistration {

    /**
     * Process-wide flags: registered() needs both ID flags true, the poll thread also waits for
     * PRODUCT_VERSION_RESPONSE, and connected keeps centralStatus as the result of the latest
     * exchange.
     */
    public static volatile boolean ID_REQUEST_OVER = false;
    public static volatile boolean ID_REQUEST_STATUS = false;
    public static volatile boolean probeStarted = false;
    public static volatile boolean PRODUCT_VERSION_RESPONSE = false;
    public static volatile boolean isUpgradeFailed = false;
    public static volatile boolean centralStatus = false;

    /**
     * At most this many queued objects go into one batch; 1200 waiting objects leave as batches of
     * 500, 500 and 200.
     */
    private static final int MAX_BATCH = 500;
    /**
     * Sender pause after a successful round (ms); high data and shutDown cut it short through
     * sendLock.
     */
    private static final long SEND_INTERVAL = 1000L;
    /**
     * Once this long (ms) has passed since a queue's last write without an acknowledgement, every
     * unacknowledged batch of that queue is written again from the oldest.
     */
    private static final long ACK_TIMEOUT = 60000L;
    /**
     * Pause after a failed read or batch write (ms), skipped when that failure has just switched
     * Central.
     */
    private static final long RETRY_INTERVAL = 10000L;
    /**
     * Counts archive zips in this process, so two uploads in the same millisecond still get
     * different names.
     */
    private static int archiveCount = 0;

    /**
     * Priority 1 data; its batches carry priority 1 and are written before any low batch in each
     * round.
     */
    private final Batches high = new Batches("H", 1);
    /**
     * Data of every priority other than 0 and 1; its batches carry priority 3 whatever the
     * priorities of the objects inside.
     */
    private final Batches low = new Batches("L", 3);
    /**
     * Last batch number per queue name, also raised by acknowledgements; guarded by its own
     * monitor and saved to idFile on each change.
     */
    private final Properties lastIDs = new Properties();
    private final FileHandler idFile = new FileHandler(FileHandler.getFilePath("communication" + File.separator + "ProbeDataID.properties"));
    /**
     * Held while the endpoint fields below are read or changed after construction.
     */
    private final Object linkLock = new Object();
    /**
     * Monitor the sender thread sleeps on between rounds.
     */
    private final Object sendLock = new Object();

    private String primaryHost;
    private int primaryPort;
    private String standbyHost;
    private int standbyPort;
    private boolean failover;
    private boolean onStandby = false;
    /**
     * Consecutive failed exchanges on the current transport; reset by a success or by a switch.
     */
    private int failures = 0;
    /**
     * When switchTo last ran; currentTransport measures the return to the primary from it.
     */
    private long switchTime = 0;
    private SPPRegionalCommIfc transport;
    /**
     * Set by shutDown; both threads check it at the top of each loop.
     */
    private volatile boolean stopped = false;

    SPPRegionalSession(String host, int port) {
        super();
        primaryHost = host;
        primaryPort = port;
        // The standby must be read before hasStandby decides the first failover setting.
        readStandby();
        failover = hasStandby();
        // The session always starts on the primary Central.
        transport = createTransport(host, port, NOCServerCommAPI.getInstance().getNOCProtocol());
        // The last batch numbers are loaded before the sender starts, so numbering goes on after a
        // restart instead of starting again at 1.
        loadIDs();
        try {
            // Acknowledgements reach acknowledge only through this listener; if registration fails
            // it is just logged, and batches then stay queued and are rewritten every ACK_TIMEOUT.
            registerForNotification(DataTransferID.DATA_ACK, new AckListener());
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to register the data acknowledgement listener", e);
        }
        // Started last, once every field is set, because the threads use them at once.
        startThread("SPPRegionalSession-Poll", new Runnable() {
            public void run() {
                poll();
            }
        });
        startThread("SPPRegionalSession-Send", new Runnable() {
            public void run() {
                sendBatches();
            }
        });
    }

    /**
     * Sends the data to Central as the given notification type and priority: priority 0 at once (Central's
     * reply is published here), any other priority queued for the next batch. False when it could not be sent.
     */
    public boolean sendDataToPeer(DataObject dataObject, int notificationType, int priority) {
        if (dataObject == null) {
            return false;
        }
        dataObject.setNotificationType(notificationType);
        dataObject.setDataPriority(priority);
        // Every outgoing object is stamped with this probe's region ID.
        dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
        // Priority 0 bypasses the queues: the calling thread does the exchange and publishes
        // Central's reply itself.
        if (priority == 0) {
            try {
                DataObject reply = exchange(dataObject);
                if (reply != null) {
                    publish(reply);
                }
                return true;
            } catch (CommunicationException e) {
                DistributedLogManager.DISTERR.fail("Unable to send data of type " + notificationType + " to the Central Server: " + e.getMessage(), null);
                return false;
            }
        }
        // Priority 1 goes to high; 2, 3 or any other value goes to low.
        Batches q = priority == 1 ? high : low;
        q.waiting.add(dataObject);
        // Only high data wakes the sender early; low data waits for the current pause to end.
        if (q == high) {
            synchronized (sendLock) {
                sendLock.notifyAll();
            }
        }
        // True means queued, not delivered; delivery is confirmed later by Central's
        // acknowledgement.
        return true;
    }

    public boolean sendFileToPeer(String fileName, int notificationType, int priority) {
        Vector<String> files = new Vector<String>();
        files.add(fileName);
        return sendFilesToPeer(files, notificationType, priority);
    }

    /**
     * Zips the named files of the archive data directory into communication/archivedata/archives and uploads
     * the zip to Central. The files are deleted once Central has them.
     */
    public boolean sendFilesToPeer(Vector<String> files, int notificationType, int priority) {
        if (files == null || files.isEmpty()) {
            return false;
        }
        String dataDir = NOCServerCommAPI.getInstance().getArchiveDataDir();
        String zipName;
        // Time and counter are taken under the class lock so sessions in different threads never
        // share a name.
        synchronized (SPPRegionalSession.class) {
            zipName = "archive_" + System.currentTimeMillis() + "_" + (++archiveCount) + ".zip";
        }
        String zipPath = FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + "archives" + File.separator + zipName);
        File zipFile = new File(zipPath);
        boolean sent = false;
        try {
            try (OutputStream out = new FileHandler(zipPath).getOutputStream(); ZipOutputStream zip = new ZipOutputStream(out)) {
                for (String name : files) {
                    // The entry is named by the last part of the name, while its content is read
                    // from the archive data directory.
                    zip.putNextEntry(new ZipEntry(new File(name).getName()));
                    Files.copy(new File(dataDir, name).toPath(), zip);
                    zip.closeEntry();
                }
            }
            // The upload goes straight to the transport, not through exchange, so a 401 or 403
            // here triggers neither askRegistration nor the shutdown, though the result still
            // counts toward failover.
            SPPRegionalCommIfc t = currentTransport();
            try {
                sent = t.postArchives(zipFile);
                // A normal return counts as a working connection even when postArchives returned
                // false.
                connected(t, true);
            } catch (CommunicationException e) {
                connected(t, false);
                throw e;
            }
            DistributedLogManager.archive.log("ARCHIVE SENT : " + zipName + " with " + files, 2);
        } catch (Exception e) {
            DistributedLogManager.archive.fail("Unable to send the archive files " + files + " to the Central Server", e);
        }
        // The zip is deleted in every case; the source files only once postArchives returned true.
        zipFile.delete();
        if (sent) {
            for (String name : files) {
                new File(dataDir, name).delete();
            }
        }
        return sent;
    }

    /** Sends the patch-version request (type 14, priority 0); Central's answer goes to PatchVersionResponseListener. */
    public void validatePatchVersion() throws Exception {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        UpdateManagerAPIImpl update = new UpdateManagerAPIImpl();
        Properties p = new Properties();
        p.put("ConfPath", "conf");
        p.put("RootDir", PureUtils.rootDir);
        // The update manager is initialised from conf under the product root before it is asked
        // for the installed patch version.
        update.init(p);
        // A missing version is sent as an empty string, as are the other nz values below.
        String patch = nz(update.getCurrentPatchVersion());
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("Root");
        doc.appendChild(root);
        Element request = doc.createElement("Element");
        request.setAttribute("notificationType", "14");
        request.setAttribute("buildNumber", NmsWrapperUtil.getBuildNumber());
        request.setAttribute("regionIdStr", api.getRegionID());
        request.setAttribute("patchVersion", patch);
        request.setAttribute("patchDisplayVersion", patch);
        request.setAttribute("productName", nz(NmsUtil.getParameter("PRODUCT_NAME")));
        request.setAttribute("productVersion", nz(NmsUtil.getParameter("PRODUCT_VERSION")));
        request.setAttribute("productContext", String.valueOf(FrameworkUtil.getProductContext()));
        request.setAttribute("fpVersions", "");
        request.setAttribute("indfpVersions", "");
        request.setAttribute("moduleName", "");
        request.setAttribute("customPatchIssueIds", nz(NmsUtil.getParameter("CUSTOM_PATCH_IDS")));
        request.setAttribute("isModulesPopulated", "true");
        // warmStart is the opposite of the fresh-start flag.
        request.setAttribute("warmStart", String.valueOf(!api.isFreshStart()));
        root.appendChild(request);
        // Goes through the priority 0 path, which sets the notification type and publishes any
        // reply.
        if (!sendDataToPeer(DataObjectUtil.getDataObject(root), DataTransferID.PATCH_VERSION, 0)) {
            throw new CommunicationException("Unable to send the patch version request to the Central Server");
        }
    }

    /** Failover on (true) or off; the standby details are read again from NOCServerCommAPI. */
    public void setFailoverFlag(boolean flag) {
        synchronized (linkLock) {
            // Only the flag and standby details change; the current transport stays until the next
            // switch.
            readStandby();
            failover = flag;
        }
    }

    /**
     * Sends the ID request (type 0, priority 0) and publishes Central's reply, after taking the authentication
     * key Central issued off it. True when Central replied.
     */
    boolean sendIdRequest(boolean warmStart) {
        DataObject reply;
        try {
            // Uses exchange, so a failed ID request also counts toward failover.
            reply = exchange(createIdRequest(warmStart));
        } catch (CommunicationException e) {
            DistributedLogManager.DISTERR.fail("Unable to send the ID request to the Central Server: " + e.getMessage(), null);
            return false;
        }
        // An empty reply counts as unanswered, so SPPRegionalHandler sends the request again on
        // its next getSession.
        if (reply == null) {
            DistributedLogManager.DISTERR.fail("No reply from the Central Server to the ID request", null);
            return false;
        }
        Element replyRoot = reply.getElementData();
        Element replyElement = replyRoot == null ? null : XmlParseUtil.getFirstChild(replyRoot);
        // The key is set before publishing, so it is in place when the listeners handle the reply;
        // a reply without an element leaves the stored key as it was.
        if (replyElement != null) {
            DistributedProbeUtil.setAuthKey(replyElement.getAttribute("authKey"));
        }
        DistributedLogManager.DISTOUT.log("ID request answered by the Central Server", 2);
        publish(reply);
        return true;
    }

    /**
     * The ID request as Central reads it (SPPNOCHandler.processIdRequest):
     * &lt;Root&gt;&lt;Request regionID warmStart [isInstallation="true"]&gt;&lt;Element notificationType="0" build regionTime
     * ProbeDBType serverMode timeZone osName ipAddress dnsName natName natPort natProtocol CustomerName …/&gt;&lt;/Request&gt;&lt;/Root&gt;
     */
    static DataObject createIdRequest(boolean warmStart) {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("Root");
        doc.appendChild(root);
        Element request = doc.createElement("Request");
        request.setAttribute("regionID", api.getRegionID());
        request.setAttribute("warmStart", String.valueOf(warmStart));
        // A cold start marks the request as an installation.
        if (!warmStart) {
            request.setAttribute("isInstallation", "true");
        }
        Element details = doc.createElement("Element");
        details.setAttribute("notificationType", "0");
        details.setAttribute("build", NmsWrapperUtil.getBuildNumber());
        details.setAttribute("regionTime", String.valueOf(System.currentTimeMillis()));
        details.setAttribute("ProbeDBType", nz(PureServerUtils.getDatabaseName()));
        details.setAttribute("serverMode", FailOverUtil.getServerMode());
        details.setAttribute("timeZone", TimeZone.getDefault().getID());
        details.setAttribute("osName", nz(System.getProperty("os.name")));
        // If the local address cannot be resolved, ipAddress, dnsName and natName are left out and
        // the request is still built.
        try {
            InetAddress local = InetAddress.getLocalHost();
            details.setAttribute("ipAddress", local.getHostAddress());
            details.setAttribute("dnsName", local.getCanonicalHostName());
            details.setAttribute("natName", local.getHostName());
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to get the address of this probe", e);
        }
        details.setAttribute("natPort", NmsUtil.getWebServerPort());
        details.setAttribute("natProtocol", NmsUtil.getProtocolName());
        // Each customer property becomes an attribute of the same name, so a key equal to one set
        // above overwrites that value.
        Properties customer = api.getCustomerInfo();
        if (customer != null) {
            Enumeration keys = customer.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                details.setAttribute(key, customer.getProperty(key));
            }
        }
        request.appendChild(details);
        root.appendChild(request);
        DataObject dataObject = DataObjectUtil.getDataObject(root);
        dataObject.setNotificationType(DataTransferID.ID_REQUEST);
        dataObject.setDataPriority(0);
        dataObject.setRegionID(api.getRegionID());
        return dataObject;
    }

    /** Points the session at new primary and standby Centrals; the listeners stay. */
    void updateEndpoints(String host, int port, String standbyHost, int standbyPort) {
        synchronized (linkLock) {
            primaryHost = host;
            primaryPort = port;
            this.standbyHost = standbyHost;
            this.standbyPort = standbyPort;
            // Failover is never turned off here: it stays on, or comes on when the new standby is
            // complete.
            failover = failover || hasStandby();
            // Always restarts on the primary with a new transport and zero failures.
            switchTo(false);
        }
    }

    /** Stops the poll and send threads and the listeners. Batches not yet acknowledged are dropped. */
    public void shutDown() {
        // Setting the flag first makes the woken sender see it and leave its loop; the poll thread
        // sees it after its current read or sleep.
        stopped = true;
        synchronized (sendLock) {
            sendLock.notifyAll();
        }
        super.shutDown();
    }

    private static boolean registered() {
        return ID_REQUEST_OVER && ID_REQUEST_STATUS;
    }

    private void poll() {
        while (!stopped) {
            // the patch-version check decides before Central's data comes in; a probe shutting down reads nothing more
            if (!registered() || !PRODUCT_VERSION_RESPONSE || NOCServerCommAPI.getInstance().isShuttingDown()) {
                sleep(1000L);
                continue;
            }
            // The start time tells a quick empty answer from a read that Central held open.
            long start = System.currentTimeMillis();
            try {
                DataObject dataObject = exchange(null);
                if (dataObject != null) {
                    publish(dataObject);
                } else if (System.currentTimeMillis() - start < 1000L) {
                    sleep(1000L);
                }
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Unable to read data from the Central Server: " + e.getMessage(), null);
                // The ten-second pause is skipped when this failure switched Central, so the other
                // Central is tried at once.
                if (!justSwitched()) {
                    sleep(RETRY_INTERVAL);
                }
            }
        }
    }

    /**
     * Central refused this probe's key (401), as it does once the probe is deleted there: the warm ID request, sent
     * with the installation key, gets Central's word on the probe. A deleted probe is answered with a message, and
     * SPPIDRequestListener shuts it down.
     */
    private void askRegistration() {
        // Without a key from file there is nothing to send, and the method does nothing.
        String key = DistributedProbeUtil.getKeyFromFile();
        if (key == null) {
            return;
        }
        // Sent as a warm request, so isInstallation is not set.
        DataObject request = createIdRequest(true);
        request.setAuthKey(key);
        try {
            // Written directly, not through exchange, so another 401 cannot recurse into this
            // method and the answer does not count toward failover.
            DataObject reply = currentTransport().write(request);
            if (reply != null) {
                publish(reply);
            }
        } catch (CommunicationException e) {
            DistributedLogManager.DISTERR.fail("Unable to ask the Central Server about this probe: " + e.getMessage(), null);
        }
    }

    private void sendBatches() {
        while (!stopped) {
            boolean ok = false;
            try {
                // Until registered no batches go out and the round counts as a success; high is
                // sent before low, and low is skipped when a high write failed.
                ok = !registered() || (send(high) && send(low));
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Error while sending data to the Central Server", e);
            }
            synchronized (sendLock) {
                if (!stopped) {
                    try {
                        // After a failure the sender waits ten seconds, unless that failure
                        // switched Central, when one second is enough.
                        sendLock.wait(ok || justSwitched() ? SEND_INTERVAL : RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /** Writes the batches of the queue that are due, in ID order; false when a write failed. */
    private boolean send(Batches q) {
        // Each pass writes one batch, so three due batches take three passes before the method
        // returns.
        while (!stopped) {
            DataObject batch;
            synchronized (q) {
                // All batches so far are written: either ACK_TIMEOUT has passed and writing starts
                // again at the oldest, or waiting data becomes a new batch, or there is nothing to
                // do.
                if (q.written == q.batches.size()) {
                    if (!q.batches.isEmpty() && System.currentTimeMillis() >= q.resendTime) {
                        q.written = 0;
                    } else if (q.waiting.isEmpty()) {
                        return true;
                    } else {
                        DataObject next = newBatch(q);
                        if (next == null) {
                            // The objects taken for a failed batch are not put back; the loop goes
                            // on with the rest.
                            continue;
                        }
                        q.batches.add(next);
                    }
                }
                // The write happens outside the queue's monitor, so acknowledgements can be
                // handled while it waits for Central.
                batch = (DataObject) q.batches.get(q.written);
            }
            // Each write, first or repeated, starts with no key on the batch.
            batch.setAuthKey(null);
            try {
                exchange(batch);
            } catch (CommunicationException e) {
                DistributedLogManager.DISTERR.fail("Unable to send the batch " + batch.getDataID() + " to the Central Server: " + e.getMessage(), null);
                // The failed batch stays at index written, so the next round writes it again
                // first.
                return false;
            }
            synchronized (q) {
                // Looked up again because acknowledgements may have removed earlier batches during
                // the write; if this batch was itself acknowledged, written stays as acknowledge
                // left it.
                int index = q.batches.indexOf(batch);
                if (index >= 0) {
                    q.written = index + 1;
                }
                // The timer restarts with every write: a queue last written at time T is rewritten
                // from its oldest batch at T plus 60 s if still unacknowledged.
                q.resendTime = System.currentTimeMillis() + ACK_TIMEOUT;
            }
        }
        return true;
    }

    private DataObject newBatch(Batches q) {
        Vector data = new Vector();
        // The oldest objects go first, up to MAX_BATCH; the rest wait for the next batch.
        while (!q.waiting.isEmpty() && data.size() < MAX_BATCH) {
            data.add(q.waiting.remove(0));
        }
        DataObject batch;
        try {
            batch = DataObjectUtil.getDataObject(data);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Data lost: cannot make a batch of " + data.size() + " objects for the Central Server", e);
            return null;
        }
        int id;
        synchronized (lastIDs) {
            // The number is the last one plus one, 1 when none is stored, and it is saved before
            // the batch is used.
            id = Integer.parseInt(lastIDs.getProperty(q.name, "0")) + 1;
            lastIDs.setProperty(q.name, String.valueOf(id));
            saveIDs();
        }
        batch.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
        batch.setDataPriority(q.priority);
        // The seventh high batch gets the ID H, a tab and 7.
        batch.setDataID(q.name + "\t" + id);
        return batch;
    }

    /** Releases the batches Central acknowledged: every batch of the queue up to the acknowledged ID. */
    private void acknowledge(DataObject ack) {
        Element root = ack.getElementData();
        // A missing attribute reads as an empty string and fails the length check below.
        String ackID = root == null ? "" : root.getAttribute("ACK_DATA_ID").trim();
        if (ackID.length() < 2) {
            DistributedLogManager.DISTERR.fail("Acknowledgement without a data ID received from the Central Server", null);
            return;
        }
        // Any first letter other than H is taken as the low queue.
        Batches q = ackID.charAt(0) == 'H' ? high : low;
        // The rest after the letter, with the tab trimmed, is the number: H\t12 gives 12.
        int id = Integer.parseInt(ackID.substring(1).trim());
        synchronized (q) {
            // Batches are ordered by rising ID, so the front can be trimmed: with H1, H2, H3
            // written (written 3), an ack of H2 leaves H3 with written 1.
            while (!q.batches.isEmpty() && batchID((DataObject) q.batches.get(0)) <= id) {
                q.batches.remove(0);
                if (q.written > 0) {
                    q.written--;
                }
            }
        }
        synchronized (lastIDs) {
            // An acknowledged number above the stored one raises the counter, so the next batch of
            // that queue is numbered after it.
            if (id > Integer.parseInt(lastIDs.getProperty(q.name, "0"))) {
                lastIDs.setProperty(q.name, String.valueOf(id));
                saveIDs();
            }
        }
        DistributedLogManager.DISTOUT.log("Central Server acknowledged the data up to " + q.name + " " + id, 4);
    }

    private static int batchID(DataObject batch) {
        // Skips the one-letter queue name and the tab, so the number starts at index 2.
        return Integer.parseInt(batch.getDataID().substring(2));
    }

    /** One exchange with Central: write(dataObject), or read() when it is null. */
    private DataObject exchange(DataObject dataObject) throws CommunicationException {
        SPPRegionalCommIfc t = currentTransport();
        try {
            DataObject reply = dataObject == null ? t.read() : t.write(dataObject);
            connected(t, true);
            return reply;
        } catch (CommunicationException e) {
            connected(t, false);
            // String.valueOf guards a null message; a 401 makes the probe ask Central about its
            // registration, a 403 shuts the probe down, and the exception is rethrown in every
            // case.
            if (String.valueOf(e.getMessage()).contains("response code: 401")) {
                askRegistration();
            } else if (String.valueOf(e.getMessage()).contains("response code: 403")) {
                // Central knows this name with another key (RegionalListener's "Probe already exists"): ended as
                // SPPIDRequestListener ends a probe whose ID already exists
                NOCServerCommAPI api = NOCServerCommAPI.getInstance();
                api.shutDownRegion(NmsUtil.GetString("DMS with ID \" ") + api.getRegionID() + NmsUtil.GetString("\" already exists.\nPlease reconfigure the DMS ID in the NOCServerDetails.xml and start the DMS."), 0, "EE_PROBE_ID_CHECK_FAILURE");
            }
            throw e;
        }
    }

    private SPPRegionalCommIfc currentTransport() {
        synchronized (linkLock) {
            int interval = NOCServerCommAPI.getInstance().getReEstablishInterval();
            // The interval is in seconds: 300 means the primary is tried again 300000 ms after the
            // switch to standby.
            if (onStandby && interval > 0 && System.currentTimeMillis() - switchTime >= interval * 1000L) {
                switchTo(false);
                // With Retries 3, failures becomes 2, so the first failure on the primary brings
                // the standby back.
                failures = Math.max(0, NOCServerCommAPI.getInstance().getRetries() - 1); // one failure sends it back
            }
            return transport;
        }
    }

    /** Records the result of an exchange: centralStatus, and the switch to the other Central after Retries failures. */
    private void connected(SPPRegionalCommIfc t, boolean ok) {
        // Clients are told only when the state changes, not on every exchange.
        if (centralStatus != ok) {
            centralStatus = ok;
            DistributedLogManager.DISTOUT.log("Connection to the Central Server is " + (ok ? "up" : "down"), 1);
            try {
                DistributedNocUtil.getInstance().sendConnectionStatustoClient();
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Unable to send the Central Server status to the clients", e);
            }
        }
        synchronized (linkLock) {
            if (ok) {
                failures = 0;
            } else if (t == transport && ++failures >= Math.max(1, NOCServerCommAPI.getInstance().getRetries()) && failover && hasStandby()) {
                switchTo(!onStandby);
            }
        }
    }

    /** True when the last exchange switched to the other Central (no failure counted since), so a retry need not wait. */
    private boolean justSwitched() {
        synchronized (linkLock) {
            // A failure that caused a switch leaves failures at 0, which lets callers skip the
            // retry pause.
            return failures == 0;
        }
    }

    private void switchTo(boolean standby) {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        String host = standby ? standbyHost : primaryHost;
        int port = standby ? standbyPort : primaryPort;
        // The standby uses its own protocol when one is set, otherwise the primary's.
        String protocol = standby && api.getStandbyNOCProtocol() != null ? api.getStandbyNOCProtocol() : api.getNOCProtocol();
        // A new transport is built even when staying on the same side, as updateEndpoints does for
        // the primary.
        transport = createTransport(host, port, protocol);
        if (onStandby != standby) {
            DistributedLogManager.DISTOUT.log("Switching to the " + (standby ? "standby" : "primary") + " Central Server " + host + ":" + port, 1);
        }
        onStandby = standby;
        failures = 0;
        switchTime = System.currentTimeMillis();
    }

    private static SPPRegionalCommIfc createTransport(String host, int port, String protocol) {
        // Any protocol other than https, null included, gives plain HTTP.
        SPPRegionalCommIfc t = "https".equalsIgnoreCase(protocol) ? new SPPHttpsRequest(host, port) : new SPPHttpRequest(host, port);
        try {
            t.initialize(SPPCommParser.getInstance().getCommunicationProps());
        } catch (CommunicationException e) {
            // An initialisation failure is only logged; the transport is returned anyway.
            DistributedLogManager.DISTERR.fail("Unable to initialise the communication with " + host + ":" + port, e);
        }
        return t;
    }

    private void readStandby() {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        standbyHost = api.getStandByNOCServerName();
        try {
            standbyPort = api.getStandByNOCServerPort();
        } catch (Exception e) {
            // An unreadable port becomes 0, which hasStandby treats as no standby.
            standbyPort = 0;
        }
    }

    private boolean hasStandby() {
        return standbyHost != null && !standbyHost.trim().equals("") && standbyPort > 0;
    }

    private void loadIDs() {
        // Without the file the counters start empty, and the first batch of each queue is numbered
        // 1.
        if (!idFile.exists()) {
            return;
        }
        try (InputStream in = idFile.getInputStream()) {
            lastIDs.load(in);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to read the last data IDs", e);
        }
    }

    private void saveIDs() {
        try (OutputStream out = idFile.getOutputStream()) {
            // The whole property set is rewritten each time, one line per queue.
            lastIDs.store(out, "Last data ID sent to the Central Server per queue");
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to save the last data IDs", e);
        }
    }

    private static void startThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** Data of one queue: objects not yet batched, and the batches not yet acknowledged (oldest first). */
    private static class Batches {
        /**
         * One letter used both as the data ID prefix and as the key in lastIDs.
         */
        final String name;
        final int priority;
        /**
         * Filled by the senders' threads without the queue's monitor; emptied by newBatch.
         */
        final Vector waiting = new Vector();
        /**
         * Batches written or waiting to be written and not yet acknowledged, guarded by the
         * queue's monitor.
         */
        final Vector batches = new Vector();
        /**
         * How many batches from the front have been written since writing last started from the
         * oldest.
         */
        int written = 0;
        /**
         * When the written batches become due to be written again.
         */
        long resendTime = 0;

        Batches(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }
    }

    /**
     * Routes Central's DATA_ACK data to acknowledge.
     */
    private class AckListener implements ModuleListener {
        public void setRequest(DataObject dataObject) {
            acknowledge(dataObject);
        }

        public int getModuleID() {
            return DataTransferID.DATA_ACK;
        }

        /**
         * Holds nothing that needs releasing.
         */
        public void shutDown() {
        }
    }
}
