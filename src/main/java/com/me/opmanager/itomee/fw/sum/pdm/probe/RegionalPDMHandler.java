/*
 * Downloads a file from the central server in frames on a probe, as a Runnable. Each exchange is
 * an HTTP post to /servlet/EEUpgradeServlet carrying one length-prefixed serialized PPMObject
 * whose id selects the step. run does a handshake (id 1 answered by 2), then startDownload (3
 * answered by 100), then loops through process: 101 asks for the file, 102 returns its size, 103
 * asks for the frame at filePos, 104 carries its bytes and 105 marks the end. The position, size,
 * retry and last-request fields carry state between steps, and performFinalOperations runs
 * afterwards whatever happened.
 */
package com.me.opmanager.itomee.fw.sum.pdm.probe;

import com.me.opmanager.itomee.fw.sum.RegionalSUMUtil;
import com.me.opmanager.itomee.fw.sum.SUMConstants;
import com.me.opmanager.itomee.fw.sum.pdm.PPMObject;
import com.me.opmanager.itomee.fw.sum.pdm.SUMUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegionalPDMHandler implements Runnable
{

    /**
     * Local path of the file being written, SUM_DIR plus fileName; null until startDownLoad sets
     * it.
     */
    private String patchFilePath = null;
    private String probeName;
    private String fileName = null;
    /**
     * Count of frames written, used only in log messages.
     */
    private long downloadedFrame = 0L;
    /**
     * The byte offset for the next write and the next frame request; the transfer is complete once
     * it reaches fileSize, which comes from the 102 reply.
     */
    private long filePos = 0L;
    private long fileSize = 0L;
    /**
     * Id of the last request that set it, -1 before any. process treats a null reply as a lost
     * frame only when this is 103; it stays 103 through the frame loop, because downloadNextFrame
     * sets it only at the end, to 105.
     */
    private int lastRequest = -1;
    /**
     * Retries for the current frame, reset to 0 whenever a frame arrives.
     */
    private int retryCount = 0;
    /**
     * Whole-file restarts after a checksum mismatch; downloadNextFrame allows two.
     */
    private int downloadAttempt = 0;
    private int maxRetryCount = 5;
    /**
     * Frame size sent to the server, 50 KiB = 51200 bytes.
     */
    private int bufferSize = 1024 * 50;
    /**
     * Static, so every instance writes to the logger chosen by the most recently constructed
     * handler.
     */
    private static Logger logger = null;

    /**
     * Reads the fileName, probeName and loggerName entries; the logger must be set here before any
     * method logs.
     */
    public RegionalPDMHandler(Properties initProp) throws Exception
    {
        this.fileName = (String) initProp.get("fileName");
        this.probeName = (String) initProp.get("probeName");
        this.setLogger((String) initProp.get("loggerName"));
        try
        {
            this.bufferSize = 1024 * 50;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception occured in intializing buffer size", e);
            this.bufferSize = 8192;
        }

    }

    public final void setLogger(String loggerName) throws Exception
    {
        RegionalPDMHandler.logger = Logger.getLogger(loggerName);
    }

    @Override
    public void run()
    {
        try
        {
            logger.log(Level.INFO, "File Download Class Started in Probe Server for the file {0}", fileName);
            if (this.doHandShake())
            {
                logger.log(Level.INFO, "Handshake Completed with the Central server");
                this.startDownload();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception occured during download", e);
        }

        // Runs after both success and failure, including when the handshake throws.
        this.performFinalOperations();
        logger.info("Completed the thread tasks");
    }

    /**
     * Opens with id 3; any reply other than 100, or no reply, throws, and run logs it before
     * finalising. init is then fed this handler's own buffer size and retry limit, and the 100
     * reply is handed to the loop, where process answers it with a 101 file request.
     */
    private void startDownload() throws Exception
    {
        PPMObject ppmObject = new PPMObject();
        ppmObject.setId(3);
        byte[] data = PPMObject.serializeObject(ppmObject);
        PPMObject receivedPPMObject = this.sendDataToCentral(data);

        if (receivedPPMObject != null)
        {
            int reqId = receivedPPMObject.getId();

            if (reqId == 100)
            {
                this.init(this.getFileTransferProps());
                processAndSendData(receivedPPMObject);
            }
            else
            {
                throw new Exception("Request send by the central is wrong : requestID " + reqId);
            }

        }
        else
        {
            throw new Exception("Unable to open connection with server");
        }
    }

    /**
     * One HTTP round trip per pass. The loop stops when the manager's connected flag goes false or
     * process has nothing to send, such as after a 4 reply or once retries run out.
     */
    private void processAndSendData(PPMObject receivedPPMObject) throws Exception
    {
        while (RegionalPPMDownloadManager.getInstance().getConnected())
        {
            byte[] sendData = this.process(receivedPPMObject);
            if (sendData == null)
            {
                logger.log(Level.INFO, "No response from Central so closing the session");
                return;
            }
            receivedPPMObject = this.sendDataToCentral(sendData);
        }
    }

    private Properties getFileTransferProps()
    {
        Properties toRet = new Properties();
        toRet.put("BufferSize", bufferSize);
        toRet.put("MaxRetryCount", maxRetryCount);
        return toRet;
    }

    /**
     * Opens a new connection for every exchange, and a null connection throws. Whatever
     * deSerializeObject returns is passed on to process, where a null after a 103 counts as a lost
     * frame.
     */
    private PPMObject sendDataToCentral(byte[] data) throws Exception
    {
        Properties requestProp = new Properties();
        requestProp.put("requestType", "1");
        HttpURLConnection connection = RegionalSUMUtil.getInstance().getConnection("/servlet/EEUpgradeServlet", requestProp);

        if (connection == null)
        {
            throw new Exception("Unable to connect to Smart Update Manager Server. The URLConnection is null");
        }
        this.send(connection.getOutputStream(), data);
        return PPMObject.deSerializeObject(connection.getInputStream());
    }

    /**
     * Writes a 4-byte big-endian length followed by the payload in a single write, so a 300-byte
     * object becomes 304 bytes. The bytes are assembled in memory first; the given stream is
     * flushed but not closed.
     */
    private void send(OutputStream os, byte[] serializedData) throws Exception
    {

        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;
        try
        {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeInt(serializedData.length);
            dos.write(serializedData, 0, serializedData.length);
            dos.flush();
            byte[] data = bos.toByteArray();
            os.write(data, 0, data.length);
            os.flush();
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (bos != null)
                {
                    bos.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * A file that passes the checksum held by RegionalPPMDownloadManager sets status 201.
     * Otherwise the rotated logs are zipped into probeName_failed.zip and sent to central, and
     * status 250 is set. In both cases the properties file is removed and the connected flag is
     * cleared, which also ends the loop in processAndSendData.
     */
    private void performFinalOperations()
    {
        try
        {
            if (SUMUtil.getInstance().validatePPM(fileName, RegionalPPMDownloadManager.getInstance().getFileCheckSum()))
            {
                SUMUtil.getInstance().updateStatus(201, "");
            }
            else
            {
                logger.log(Level.INFO, "sending the Failed Logs", this.fileName);
                // Matches smartUpdate.txt followed by one more character and one digit, such as
                // smartUpdate.txt.3, but not smartUpdate.txt itself.
                List logFiles = RegionalSUMUtil.getInstance().getList("^smartUpdate.txt.([0-9])$", SUMConstants.SMT_UPD_LOGS_DIR);
                String zipFileName = SUMConstants.LOGS_DIR + File.separator + this.probeName + "_failed.zip";
                RegionalSUMUtil.getInstance().zipFiles(logFiles, zipFileName);
                RegionalSUMUtil.getInstance().sendDataToCentral(null, true, SUMConstants.LOGS_DIR, this.probeName + "_failed.zip");
                SUMUtil.getInstance().updateStatus(250, null);
            }

            File ppmPropFile = new File(SUMConstants.PPMPROPERTIES);
            if (ppmPropFile.exists())
            {
                ppmPropFile.delete();
            }
            RegionalPPMDownloadManager.getInstance().setConnected(false);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while doing the final actions :: ", e);
        }
    }

    /**
     * Takes BufferSize and MaxRetryCount as Integer objects. A size of 0 or less leaves bufferSize
     * unchanged, so BufferSize=0 keeps 51200, while the retry limit is taken as given.
     */
    public void init(Properties props)
    {
        int size = 0;

        try
        {
            size = ((Integer) props.get("BufferSize"));
            maxRetryCount = ((Integer) props.get("MaxRetryCount"));
        }
        catch (NumberFormatException e)
        {/*
             * No Need To Handle
             */}

        if (size > 0)
        {
            this.bufferSize = size;
        }
        else
        {
            logger.log(Level.INFO, "The buffer size value is 0. Using default buffer size 51200 bytes");
        }
    }

    /**
     * Maps one reply from central to the bytes of the next request, or to null to end the session.
     * Any exception, including the one from a null reply when lastRequest is not 103, is logged
     * and gives null; unknown ids also give null.
     */
    public synchronized byte[] process(PPMObject ppmObject)
    {
        try
        {
            if (ppmObject == null && lastRequest == 103)
            {
                // With maxRetryCount 5, a lost frame is asked for again while retryCount is 0
                // through 5, so six tries in a row, each for the same filePos; there is no retry
                // once filePos has reached fileSize.
                if (retryCount <= maxRetryCount && filePos != fileSize)
                {
                    logger.log(Level.INFO, "Unable to download frame {0} of Service Pack from server. Retrying", (downloadedFrame + 1));
                    retryCount += 1;
                    return this.downloadNextFrame(null);
                }
                else
                {
                    logger.log(Level.INFO, "Unable to download frame {0} of Service Pack from server. Retry also failed", downloadedFrame);
                    return null;
                }
            }
            int replyId = ppmObject.getId();
            switch (replyId)
            {
                case 100:
                {
                    return this.requestForDownLoad(fileName);
                }
                case 102:
                {
                    Properties p = (Properties) ppmObject.getObject();
                    String fileStatus = p.getProperty("fileStatus");
                    if ("FILE NOT FOUND".equals(fileStatus))
                    {
                        logger.log(Level.INFO, "Service Pack file not found in server - File not found in Server");
                        return null;
                    }
                    else
                    {
                        logger.log(Level.INFO, "File properties :: {0}", p.toString());
                        long filesize = Long.parseLong(p.getProperty("fileSize"));
                        // frame count must be present and numeric
                        Long.parseLong(p.getProperty("numOfFrames"));
                        return this.startDownLoad(filesize);
                    }
                }
                case 104:
                {
                    retryCount = 0;
                    return this.downloadNextFrame(ppmObject.getData());
                }
                // Central ends the session, and processAndSendData stops on the null.
                case 4:
                {
                    return null;
                }
            }
        }
        catch (Exception excp)
        {
            logger.log(Level.SEVERE, "Exception while processing the reply from Central", excp);
            return null;
        }
        return null;
    }

    /**
     * Null contents means a retry: nothing is written and the same filePos is asked for again.
     * Otherwise the bytes go at filePos and the offset moves on. Example: fileSize 120000 with
     * 51200-byte frames gives writes at 0, 51200 and 102400, the last one of 17600 bytes, after
     * which filePos equals fileSize and the checksum is checked.
     */
    private byte[] downloadNextFrame(byte[] contents) throws Exception
    {
        PPMObject ppmObject = new PPMObject();

        if (contents != null)
        {
            int fileLen = contents.length;

            // The file is opened and closed for each frame, so nothing stays open between HTTP
            // exchanges.
            RandomAccessFile raf = new RandomAccessFile(patchFilePath, "rw");
            try
            {
                raf.seek(filePos);
                raf.write(contents);
                filePos += fileLen;
            }
            finally
            {
                raf.close();
            }
            downloadedFrame += 1L;
        }
        if (filePos < fileSize)
        {
            ppmObject.setId(103);
            ppmObject.setFilePosition(filePos);
        }
        else
        {
            // On a checksum mismatch the file is deleted and the whole download is requested
            // again, at most twice. A third mismatch still sends 105, and performFinalOperations
            // then checks the file again.
            if (!SUMUtil.getInstance().validatePPM(fileName, RegionalPPMDownloadManager.getInstance().getFileCheckSum()))
            {
                if (downloadAttempt < 2)
                {
                    File f = new File(this.patchFilePath);
                    f.delete();
                    downloadAttempt++;
                    return this.requestForDownLoad(fileName);
                }
            }
            ppmObject.setId(105);
            lastRequest = 105;
        }
        return PPMObject.serializeObject(ppmObject);
    }

    /**
     * Asks for the file by name, with the current bufferSize as frameSize. It sets lastRequest to
     * 101, so a null reply to this request is not retried.
     */
    private byte[] requestForDownLoad(String fileName) throws Exception
    {
        PPMObject ppmObject = new PPMObject();
        ppmObject.setId(101);
        Properties p = new Properties();
        p.setProperty("fileToDowload", fileName);
        p.setProperty("frameSize", String.valueOf(bufferSize));
        ppmObject.setBytes(p);
        lastRequest = 101;
        return PPMObject.serializeObject(ppmObject);
    }

    /**
     * Prepares the local file for the size given in the 102 reply and asks for the first frame. A
     * file already present resumes from its length, so 40000 bytes on disk make the first request
     * start at 40000; after a checksum restart the file has been deleted, so the download starts
     * at 0.
     */
    private byte[] startDownLoad(final long fileSize) throws Exception
    {
        this.fileSize = fileSize;
        filePos = 0L;
        StringBuffer stb = null;
        File dir = new File(SUMConstants.SUM_DIR);
        boolean mkdir = true;
        if (!dir.exists())
        {
            mkdir = dir.mkdirs();
            if (!mkdir)
            {
                throw new Exception("Unable to create the Patch directory");
            }
        }
       
        if(!mkdir)
        {
            File testFile = new File(SUMConstants.SUM_DIR);
            if(!testFile.exists())
            {
                throw new Exception("Unable to create the Patch directory");
            }
        }
        patchFilePath = SUMConstants.SUM_DIR + File.separator + fileName;
        File file = new File(patchFilePath);
        if (file.exists())
        {
            logger.log(Level.INFO, "File already present :: {0}", file.getAbsolutePath());
            filePos = file.length();
        }
        else
        {
            logger.log(Level.INFO, "Creating new file {0}", file.getAbsolutePath());
            file.createNewFile();
        }
        logger.log(Level.INFO, "File position :: {0}", filePos);

        stb = new StringBuffer();
        stb.append("File Name           :  ").append(fileName).append("\n");
        stb.append("File Size           :  ").append(fileSize).append(" bytes\n");

        logger.log(Level.INFO, "Downloading File Details :: \n{0}", stb.toString());

        PPMObject ppmObject = new PPMObject();
        ppmObject.setId(103);
        ppmObject.setFilePosition(filePos);
        lastRequest = 103;
        return PPMObject.serializeObject(ppmObject);
    }

    /**
     * Uses its own connection, which is disconnected afterwards. It returns true only on a reply
     * with id 2; every other outcome throws.
     */
    private boolean doHandShake() throws Exception
    {
        PPMObject ppmObject = null;
        HttpURLConnection urlc = null;
        Properties requestProp = new Properties();
        requestProp.put("requestType", "1");
        urlc = RegionalSUMUtil.getInstance().getConnection("/servlet/EEUpgradeServlet", requestProp);

        try
        {
            ppmObject = new PPMObject();
            ppmObject.setId(1);
            this.send(urlc.getOutputStream(), PPMObject.serializeObject(ppmObject));
            PPMObject receivedppmObject = PPMObject.deSerializeObject(urlc.getInputStream());
            if (receivedppmObject != null && receivedppmObject.getId() == 2)
            {
                logger.log(Level.INFO, "Successfully connected to Central Server");
                return true;
            }
            logger.log(Level.INFO, "Recieved a faulty response from Central server so stoping the download");
            throw new Exception("Unable to connect to Central Server ");
        }
        catch (Exception ioe)
        {
            // Rethrows with only the message, so the original exception's stack trace is not kept.
            throw new Exception(ioe.getMessage());
        }
        finally
        {
            try
            {
                if (urlc != null)
                {
                    urlc.disconnect();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

}
