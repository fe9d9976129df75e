/*
 * Serves one probe's PPM file in frames, answering each request code with a serialized reply.
 * Building the handler adds the probe to the download manager's count, and close removes it. The
 * counted flag makes sure only the first close decrements. Request 101 opens the named file under
 * SUM_DIR and fixes the frame size; 103 then reads one frame at the given position from that file,
 * so 101 must come first; 105 closes. process is synchronized, so one handler serves its requests
 * one at a time.
 */
package com.me.opmanager.itomee.fw.sum.pdm.central;

import com.me.opmanager.itomee.fw.sum.SUMConstants;
import com.me.opmanager.itomee.fw.sum.pdm.PPMObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central's side of one probe's PPM download (EEUpgradeServlet, requestType 1):
 * 3 -> 100, 101 {fileToDowload, frameSize} -> 102 {fileSize, numOfFrames} or {fileStatus: FILE NOT FOUND},
 * 103 (filePosition) -> 104 (frame bytes), 105 -> 4.
 */
public class CentralPDMHandler {

    /** Handler of each probe's current transfer, keyed by probe ID (Long). */
    public static Map probeHandlers = new Hashtable();

    private static final Logger LOGGER = Logger.getLogger("opmanager.ee.smartupdate");

    private String remoteHost;
    private String probeName;
    private long probeID;
    private RandomAccessFile ppmFile = null;
    /**
     * The default frame is 51200 bytes; it is used when the probe sends no valid positive size.
     */
    private int frameSize = 1024 * 50;
    private boolean counted = true;

    /** Made at the probe's handshake (1): from then on until close the probe counts in CentralPPMDownloadManager's download limit. */
    public CentralPDMHandler(String remoteHost, String probeName, long probeID) {
        this.remoteHost = remoteHost;
        this.probeName = probeName;
        this.probeID = probeID;
        CentralPPMDownloadManager.getInstance().increamentRequestedProbe();
    }

    public synchronized byte[] process(PPMObject request) {
        PPMObject reply = new PPMObject();
        try {
            // An unknown code returns null, and so does any exception, such as a request object
            // that is not Properties. In both cases the caller gets no reply bytes.
            switch (request.getId()) {
                case 1:
                    reply.setId(2);
                    break;
                case 3:
                    LOGGER.log(Level.INFO, "PPM download started by probe {0} ({1}) from {2}", new Object[]{probeName, probeID, remoteHost});
                    reply.setId(100);
                    break;
                case 101:
                    reply.setId(102);
                    reply.setBytes(openFile((Properties) request.getObject()));
                    break;
                case 103:
                    reply.setId(104);
                    reply.setBytes(readFrame(request.getFilePosition()));
                    break;
                case 105:
                    LOGGER.log(Level.INFO, "PPM download completed by probe {0}", probeName);
                    close();
                    reply.setId(4);
                    break;
                default:
                    LOGGER.log(Level.INFO, "Unknown PPM request {0} from probe {1}", new Object[]{request.getId(), probeName});
                    return null;
            }
            return PPMObject.serializeObject(reply);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while processing the PPM request " + request.getId() + " of probe " + probeName, e);
            return null;
        }
    }

    private Properties openFile(Properties request) throws Exception {
        // A second 101 releases the earlier file first, so each handler holds at most one open
        // file.
        closeFile();
        String fileName = request.getProperty("fileToDowload");
        try {
            frameSize = Integer.parseInt(request.getProperty("frameSize"));
        } catch (NumberFormatException e) {
            frameSize = 1024 * 50;
        }
        if (frameSize <= 0) {
            frameSize = 1024 * 50;
        }
        Properties toRet = new Properties();
        File file = new File(SUMConstants.SUM_DIR + File.separator + fileName);
        // Appending the separator makes the prefix test exact. A name with ".." that resolves
        // outside SUM_DIR, or into a sibling such as "ppmX", fails the startsWith check and is
        // answered as not found.
        String dir = new File(SUMConstants.SUM_DIR).getCanonicalPath() + File.separator;
        if (fileName == null || !file.getCanonicalPath().startsWith(dir) || !file.isFile()) {
            LOGGER.log(Level.INFO, "PPM file {0} requested by probe {1} not found", new Object[]{fileName, probeName});
            toRet.setProperty("fileStatus", "FILE NOT FOUND");
            return toRet;
        }
        ppmFile = new RandomAccessFile(file, "r");
        long size = ppmFile.length();
        toRet.setProperty("fileSize", String.valueOf(size));
        // The frame count rounds up: a 120000-byte file with 51200-byte frames gives (120000 +
        // 51199) / 51200 = 3, and an empty file gives 0.
        toRet.setProperty("numOfFrames", String.valueOf((size + frameSize - 1) / frameSize));
        return toRet;
    }

    private byte[] readFrame(long position) throws Exception {
        if (ppmFile == null) {
            throw new Exception("No PPM file opened for probe " + probeName);
        }
        // The last frame is shorter: at position 102400 of a 120000-byte file it holds 17600
        // bytes. A position at or past the end gives an empty frame.
        long left = ppmFile.length() - position;
        byte[] frame = new byte[(int) Math.max(0, Math.min(frameSize, left))];
        ppmFile.seek(position);
        ppmFile.readFully(frame);
        return frame;
    }

    /**
     * Close errors are ignored and the field is cleared either way, so readFrame fails until the
     * next 101.
     */
    private void closeFile() {
        try {
            if (ppmFile != null) {
                ppmFile.close();
            }
        } catch (Exception e) {
        }
        ppmFile = null;
    }

    /** Releases the file and ends the transfer in the download count. */
    public synchronized void close() {
        closeFile();
        if (counted) {
            counted = false;
            CentralPPMDownloadManager.getInstance().decreamentRequestCount();
        }
    }
}
