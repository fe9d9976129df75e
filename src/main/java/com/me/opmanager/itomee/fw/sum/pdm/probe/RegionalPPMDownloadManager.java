/*
 * Runs the probe-side download of a PPM file from the central server and reports its progress.
 * init reads the PPM name, size, checksum and auto-download flag, stores them through SUMUtil and
 * fills initProps for RegionalSUMUtil. startDownload then creates a two-thread scheduler. In auto
 * mode it runs a RegionalPDMHandler built from those same props, and in either mode it polls
 * sendDownloadStatusPeriodically every 10 seconds. The poller reports percentage progress, or in
 * manual mode looks for a matching .ppm file in the SUM directory, and hands shutdown to a
 * separate thread once the download is over. The class is a lazily created singleton, and the
 * connected flag is static and shared by all callers.
 */
package com.me.opmanager.itomee.fw.sum.pdm.probe;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.itomee.fw.sum.RegionalSUMUtil;
import com.me.opmanager.itomee.fw.sum.SUMConstants;
import com.me.opmanager.itomee.fw.sum.pdm.SUMUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegionalPPMDownloadManager {

    private static final Logger LOGGER = Logger.getLogger("opmanager.ee.smartupdate");

    /**
     * Single instance, created lazily by getInstance because the constructor is private.
     */
    private static RegionalPPMDownloadManager probePDMObject = null;

    private String ppmName;
    private String fileCheckSum;
    /**
     * Expected byte length from the SIZE property; it is the divisor for progress and also the
     * exact length a manually placed file must have.
     */
    private long size;
    /**
     * Static and shared: init sets it true (false again if init fails), shutDownDownloadThread
     * clears it, and the auto-mode poller starts shutdown once it reads false.
     */
    private static boolean connected = false;
    /**
     * Chooses between a handler-driven download and watching the directory for a manually placed
     * file.
     */
    private boolean isAuto = true;
    /**
     * Reused across init calls, so each initializeSUMUtil overwrites the same keys rather than
     * starting from an empty set.
     */
    private Properties initProps = new Properties();
    /**
     * Non-null means a session is active; startDownload schedules tasks only when it is null, and
     * init and shutDownDownloadThread reset it to null.
     */
    private ScheduledExecutorService fileTransferexecutor = null;

    /**
     * @return the ppmName
     */
    public String getPpmName() {
        return ppmName;
    }

    /**
     * @return the size
     */
    public long getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return the fileCheckSum
     */
    public String getFileCheckSum() {
        return fileCheckSum;
    }

    /**
     * @param fileCheckSum the fileCheckSum to set
     */
    public void setFileCheckSum(String fileCheckSum) {
        this.fileCheckSum = fileCheckSum;
    }

    public static synchronized boolean getConnected() {
        return RegionalPPMDownloadManager.connected;
    }

    public void setConnected(boolean connected) {
        RegionalPPMDownloadManager.connected = connected;
    }

    /**
     * Private constructor
     */
    private RegionalPPMDownloadManager() {
    }

    /**
     * Initializes the download manager from the given PPM properties.
     */
    public void init(Properties ppmProps) {

        try {
            // Set before parsing so the poller sees a live connection; the catch resets it if any
            // step fails, e.g. a missing or non-numeric SIZE makes Long.parseLong throw.
            setConnected(true);
            ppmName = ppmProps.getProperty("PPM_NAME");
            size = Long.parseLong(ppmProps.getProperty("SIZE"));
            fileCheckSum = ppmProps.getProperty("CHECK_SUM");
            // Boolean.valueOf gives false for null or any text other than "true" (case ignored),
            // so a missing flag means manual mode.
            isAuto = Boolean.valueOf(ppmProps.getProperty("AUTODOWNLOAD"));
            // Stopping and clearing the previous executor lets the next startDownload create fresh
            // tasks for the new PPM instead of skipping because a session already exists.
            if (fileTransferexecutor != null) {
                fileTransferexecutor.shutdownNow(); // the last request's status task
            }
            fileTransferexecutor = null;
            //Update the regional ppm db variables
            SUMUtil.getInstance().saveDetails(null, Long.parseLong(NmsUtil.getProbeKey()), isAuto);
            // Removed from the caller's Properties after saveDetails has used it, so the props
            // stored next do not carry the flag.
            ppmProps.remove("AUTODOWNLOAD");
            SUMUtil.getInstance().storePPMProps(ppmProps);
            // Must come after ppmName is set, since the fileName entry of initProps is taken from
            // it.
            initializeSUMUtil();
            LOGGER.log(Level.INFO, "PPM Download Manager is initialized with PPM {0} ", ppmName);
        } catch (Exception e) {
            connected = false;
            LOGGER.log(Level.SEVERE, "Exception while initalizing the Download", e);
        }
    }

    /**
     * Collects the central-server host, port and protocol, the probe identity, the auth key and
     * the root directory into initProps and hands them to RegionalSUMUtil. startDownload later
     * builds the RegionalPDMHandler from the same object, so init must run before startDownload.
     */
    public void initializeSUMUtil() throws Exception {
        initProps.put("fileName", ppmName);
        initProps.put("centralHost", NOCServerCommAPI.getInstance().getNOCServerName());
        initProps.put("centralPort", NOCServerCommAPI.getInstance().getNOCServerPort());
        initProps.put("centralProtocol", NOCServerCommAPI.getInstance().getNOCProtocol());
        initProps.put("probeName", NOCServerCommAPI.getInstance().getRegionID());
        initProps.put("probeID", NmsUtil.getProbeKey());
        initProps.put("authKey", DistributedProbeUtil.getAuthKey());
        initProps.put("rootDir", PureUtils.rootDir);
        initProps.put("loggerName", "opmanager.ee.smartupdate");
        RegionalSUMUtil.getInstance().init(initProps);
    }

    public static synchronized RegionalPPMDownloadManager getInstance() {
        // Being synchronized, concurrent first calls still produce a single instance.
        probePDMObject = probePDMObject == null ? new RegionalPPMDownloadManager() : probePDMObject;

        return probePDMObject;
    }

    /**
     * This method will start the download engine.
     */
    public void startDownload() {

        try {

            // Sent before the pre-checks, so this status goes out even when the checks then stop
            // the download.
            SUMUtil.getInstance().updateStatus(230, "");

            if (!preChecks()) {
                LOGGER.log(Level.INFO, "Download not initialized since the Pre checks failed ");
                return;
            }

            // A second call while a session is active schedules nothing new; only init or
            // shutDownDownloadThread clearing the executor allows a restart.
            if (fileTransferexecutor == null) {
                // Two threads, so the long-running handler in auto mode does not block the
                // repeating status task.
                fileTransferexecutor = Executors.newScheduledThreadPool(2);

                if (isAuto) {
                    LOGGER.log(Level.INFO, "PPM download request recevied starting a thread to download PPM from Central");
                    RegionalPDMHandler session = new RegionalPDMHandler(initProps);
                    fileTransferexecutor.execute(session);
                }

                LOGGER.log(Level.INFO, "PPM download request recevied starting a thread to send Status of the PPM to Central");

                Runnable sendStatus = () -> {
                    sendDownloadStatusPeriodically();
                };
                // First run after 10 seconds, then every 10 seconds. Runs of one fixed-rate task
                // never overlap, so in manual mode the 30-second sleep stretches the real interval
                // to about 30 seconds.
                fileTransferexecutor.scheduleAtFixedRate(sendStatus, 10, 10, TimeUnit.SECONDS);
            }

            LOGGER.log(Level.INFO, "Exiting StartDownload()");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while Starting Download Thread", e);
        }
    }

    /**
     * Monitor the size of the Downloaded file from the time its downloading sends the Status
     * to the noc.
     */
    public void sendDownloadStatusPeriodically() {

        // Every exception is caught and logged here; an exception escaping a fixed-rate task would
        // cancel all its later runs.
        try {

            LOGGER.log(Level.INFO, "Checking periodically to send Download Status to Central,  AutoDownload Enabled : {0}", isAuto);
            // When Download Manually
            if (!isAuto) {

                boolean fileFound = false;

                try {
                    LOGGER.log(Level.INFO, "Waiting for 30secs before checking the file");
                    Thread.sleep(30000);
                } catch (Exception e) {
                    return; // the executor was shut down (shutdownNow) while waiting
                }

                File dir = new File(SUMConstants.SUM_DIR);
                FileFilter fileFormat = RegionalSUMUtil.getInstance().getFileFilterForRegex("([a-zA-Z0-9\\s_\\\\.\\-\\(\\):])+(\\.ppm)$");

                File[] fileList = dir.listFiles(fileFormat);

                String fileName = null;
                // Example with size 1000: a 1200-byte file is deleted, a 1000-byte file is checked
                // against the checksum, and an 800-byte file is left untouched.
                for (File currFile : fileList) {
                    
                    if(currFile.length() > getSize()) {
                        
                        LOGGER.log(Level.INFO, "Deleting the file {0} file length :: {1} Central PPM size ::{2}", new Object[]{currFile.getName(), currFile.length(), getSize()});
                        
                        try {
                            
                            // File.delete reports most failures by returning false, so this catch
                            // only sees thrown exceptions such as SecurityException.
                            currFile.delete();
                        } catch(Exception e) {
                            
                            LOGGER.log(Level.INFO, "Exception occurred while deleting the file :: {0} :: Exception :: {1}", new Object[]{currFile.getName(), e.getMessage()});
                        }
                    } else if (currFile.length() == getSize()) {

                        try {

                            fileName = currFile.getName();
                            LOGGER.log(Level.INFO, "The file is of same size from Central {0}", fileName);

                            // If validation throws, status 220 is sent in the catch, and because
                            // fileName is already set, 221 is sent below as well.
                            if (SUMUtil.getInstance().validatePPM(fileName, getFileCheckSum())) {

                                LOGGER.log(Level.INFO, "validation is success for file name {0}", fileName);
                                SUMUtil.getInstance().updateStatus(201, "");
                                fileFound = true;
                                break;
                            }
                        } catch (Exception e) {
                            
                            LOGGER.log(Level.INFO, "Exception occurred :: {0}", e.getMessage());
                            SUMUtil.getInstance().updateStatus(220, "");
                        }
                    }

                    if (fileName != null) {

                        /**
                         * A file of the same size that did not validate: the PPM
                         * db download status is set to yet to be placed
                         */
                        SUMUtil.getInstance().updateStatus(221, "");
                    }

                    // Cleared so a following file of another size does not send 221 again.
                    fileName = null;
                }

                // Only a validated file ends the session; otherwise the next scheduled run scans
                // the directory again.
                if (fileFound) {
                    
                    LOGGER.log(Level.INFO, "File found so starting shutdown thread");
                    Runnable r = () -> {
                        shutDownDownloadThread();
                    };
                    // Run on a new thread because shutDownDownloadThread calls shutdownNow on the
                    // very pool this task runs in, which lets this task return first.
                    new Thread(r).start();
                }

                return;
            }
            // Auto mode: progress is measured from the file named after the PPM in the SUM
            // directory.
            File ppmFile = new File(SUMConstants.SUM_DIR + File.separator + getPpmName());
            // Because the flag is static, any caller of setConnected(false) makes the next run
            // shut the session down.
            if (!getConnected()) {
                LOGGER.log(Level.INFO, "File transfer completed / Connection lost with Central so starting shutdown thread");
                Runnable r = () -> {
                    shutDownDownloadThread();
                };
                new Thread(r).start();
            } else if (ppmFile.exists()) {
                int percentageCompleted = setDownloadAmount();
                // The stored description for status 220 is used as a MessageFormat pattern with
                // the percentage as its only argument.
                String desc = MessageFormat.format(SUMUtil.getInstance().getDescription(220, null), percentageCompleted);
                LOGGER.log(Level.INFO, desc);
                SUMUtil.getInstance().updateStatus(220, desc);
            } else {
                LOGGER.log(Level.INFO, "Thread - to send download status --  PPM File not present ");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while sending the PPM file status to Central : ", e);
        }
    }

    /**
     * This method is used to get and set the downloaded amount while downloading.
     *
     */
    private int setDownloadAmount() {

        // Computes, logs and returns the percentage; 0 is returned if anything in the try throws.
        int percentageCompleted = 0;

        try {
            int downLoadedAmount = 0;
            String filePath = SUMConstants.SUM_DIR + File.separator + getPpmName();
            File f = new File(filePath);
            long filePos = f.length();

            // Example: size 2,048,000 and file length 1,024,000 give ratio 0.5, 50 percent and
            // 1000 KB; the int cast truncates, so 99.9 reports as 99. With size 0 the ratio is
            // Infinity (or NaN for an empty file), which the cast turns into Integer.MAX_VALUE (or
            // 0).
            double completedRatio = (double) filePos / getSize();
            percentageCompleted = (int) (completedRatio * 100);

            double downloadedKB = filePos / 1024.0;
            downLoadedAmount = (int) downloadedKB;
            LOGGER.log(Level.INFO, "The PPM downloaded amount{0} - Percentage completed is {1}", new Object[]{downLoadedAmount, percentageCompleted});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return percentageCompleted;
    }

    /**
     * Returns true if Pre Checks are successful. Checks such as
     * Disk Space are done here.
     */
    public boolean preChecks() {

        try {

            // A failed check sends status 260 and returns false; an exception from the check
            // itself returns true, so the download still proceeds.
            if (SUMUtil.getInstance().checkDiskSpace(5)) {
                return true;
            } else {

                LOGGER.log(Level.SEVERE, "Disk space check failed");
                SUMUtil.getInstance().updateStatus(260, "");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking disk space", e);
            return true;
        }

        return false;
    }

    /**
     * This method shuts down the download thread.
     */
    public void shutDownDownloadThread() {

        // Cleared first so a status run still executing sees the session as disconnected.
        setConnected(false);

        // If no executor exists, the NullPointerException from shutdownNow is caught and logged
        // here.
        try {

            LOGGER.log(Level.INFO, "Download thread shut down invoked ");
            // shutdownNow interrupts running tasks and returns tasks that never started; the loop
            // repeats until that list comes back empty.
            List pendingThreads = fileTransferexecutor.shutdownNow();

            while (!pendingThreads.isEmpty()) {

                LOGGER.log(Level.INFO, "Waiting to shutdown the thread...");
                pendingThreads = fileTransferexecutor.shutdownNow();
            }
            LOGGER.log(Level.INFO, "Shutdown operations completed");
            // Nulling lets a later startDownload create a new executor.
            fileTransferexecutor = null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while stopping download thread", e);
        }
    }
}
