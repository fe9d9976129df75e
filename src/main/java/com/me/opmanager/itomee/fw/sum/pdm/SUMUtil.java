/*
 * Handles the smart update package workflow. It checks a package file in SUM_DIR (it exists, its
 * MD5 checksum matches, and the build number in html/About.properties inside the zip is higher),
 * copies it and the distribution jar into place, starts an external upgrade script and then exits
 * the JVM. It also keeps per-probe rows in the EEUpgradeDetails table, writing each probe's status
 * and description, and on server role 1 pushes every change to connected browser sessions with a
 * top-band message. The static maxStatus caches the highest STATUS in that table; updateStatus
 * keeps it current and getTopBandMessage reads it.
 */
package com.me.opmanager.itomee.fw.sum.pdm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.sum.RegionalSUMUtil;
import com.me.opmanager.itomee.fw.sum.SUMConstants;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * A singleton reached through getInstance. Its methods share the stored properties file, the
 * extracted About.properties and the EEUpgradeDetails table.
 */
public class SUMUtil {

    private static final Logger LOGGER = Logger.getLogger("opmanager.ee.smartupdate");
    /**
     * Holds the single instance that getInstance creates on first use.
     */
    private static SUMUtil ppmUtilObject = null;
    /**
     * Cached highest STATUS of EEUpgradeDetails, read by getTopBandMessage. It starts at
     * Integer.MAX_VALUE, so no status can exceed it, and the first per-probe updateStatus call
     * with a lower status reloads the real maximum through initStatus.
     */
    private static int maxStatus = Integer.MAX_VALUE;

    private SUMUtil() {
        // On role 1, the constructor sets status 300 on every row when this server's build is
        // newer than all recorded probe builds; it runs inside the synchronized getInstance, once
        // per instance created.
        if (NmsUtil.getServerRole() == 1) {
            checkAndUpdateStatus();
        }
    }

    public static synchronized SUMUtil getInstance() {
        // Creates the instance under the class lock on first call; every later call returns the
        // same object.
        return ppmUtilObject = (ppmUtilObject == null) ? new SUMUtil() : ppmUtilObject;
    }

    public boolean validatePPM(String fileName, String checkSum) throws Exception {
        // The short-circuit order matters: a missing file never reaches the checksum, and the zip
        // is only unpacked for its build number after the checksum has matched.
        return ifFileExists(fileName) && validateCheckSum(fileName, checkSum) && validatePPMBuildNo(fileName);
    }

    public boolean ifFileExists(String fileName) {
        // The name is joined to SUM_DIR with no check of its form here; getPPMBuildNo is where a
        // name that resolves outside SUM_DIR is rejected.
        File ppmFile = new File(SUMConstants.SUM_DIR + File.separator + fileName);
        return ppmFile.exists();
    }

    private boolean validateCheckSum(String fileName, String checkSum) throws Exception {
        try {
            LOGGER.log(Level.INFO, "Comparing the received checksum: {0} and files: {1} ", new Object[]{checkSum, fileName});
            // The comparison is exact and case-sensitive against the lowercase hex from
            // getFileChecksum, so an uppercase checksum string fails and a null checkSum gives
            // false.
            return getFileChecksum(fileName).equals(checkSum);

        } catch (Exception e) {
            throw e;
        }
    }

    private String getFileChecksum(String fileName) throws NoSuchAlgorithmException, IOException {
        FileInputStream fis = null;
        final StringBuilder checkSum = new StringBuilder();
        try {
            // The whole file is streamed through the digest in 1024-byte reads, so memory use does
            // not grow with file size.
            final MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            final File ppmFile = new File(SUMConstants.SUM_DIR + File.separator + fileName);
            fis = new FileInputStream(ppmFile);
            byte[] byteArray = new byte[1024];
            int bytesCount = 0;

            while ((bytesCount = fis.read(byteArray)) != -1) {
                md5Digest.update(byteArray, 0, bytesCount);
            }
            final byte[] bytes = md5Digest.digest();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // giving a zero-padded pair per byte. For example, byte 0x0a becomes 10 + 256 =
                // 266, which is "10a", then "0a". The 16-byte MD5 digest thus yields 32 lowercase
                // characters.
                checkSum.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            LOGGER.log(Level.INFO, "Check sum of the file: {0} is {1}", new Object[]{fileName, checkSum});
        } catch (NoSuchAlgorithmException | IOException e) {
            throw e;
        } finally {
            try{
                // Close failures are ignored, so they cannot replace the checksum result or an
                // earlier exception.
                if (fis != null)
                    fis.close();
            }catch(Exception e){}
        }
        return checkSum.toString();
    }

    public Properties getPPMProp(String ppmName) {
        // The returned properties can be partial: if a step throws, keys set before it stay and
        // the rest are missing. A missing file makes the RandomAccessFile constructor throw, so
        // the set comes back empty.
        Properties ppmProps = new Properties();
        try {
            RandomAccessFile raf = new RandomAccessFile(SUMConstants.SUM_DIR + File.separator + ppmName, "r");
            // SIZE is the file length in bytes; the file is opened only to read that length.
            ppmProps.setProperty("SIZE", String.valueOf(raf.length()));
            raf.close();
            ppmProps.setProperty("PPM_NAME", ppmName);
            ppmProps.setProperty("CHECK_SUM", getFileChecksum(ppmName));
            // BUILD_NUMBER can be 0 or -1 here when getPPMBuildNo could not read or accept the
            // archive.
            ppmProps.setProperty("BUILD_NUMBER", String.valueOf(getPPMBuildNo(ppmName)));
            LOGGER.log(Level.INFO, "The PPM File {0} Props :: {1}", new Object[]{ppmName, ppmProps.toString()});
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting PPM related info : ", e);
        }
        return ppmProps;
    }

    public boolean validatePPMBuildNo(String ppmName) {
        try {
            // Both values are parsed as long; a non-numeric base build number throws and ends in
            // false.
            Long buildNumber = Long.parseLong(NmsWrapperUtil.getBuildNumber());
            Long ppmBuildNumber = getPPMBuildNo(ppmName);
            LOGGER.log(Level.INFO, "Base build number = {0} :: PPM file = {1} & its build number {2}",new Object[]{buildNumber,ppmName,ppmBuildNumber});
            // The package build must be strictly greater, so a package with the same build as the
            // running server is rejected; -1 and 0 from getPPMBuildNo also fail against any
            // positive base build.
            return (buildNumber < ppmBuildNumber);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while validating build Number : ",e);
        }
        return false;
    }

    public long getPPMBuildNo(String ppmName) {
        // The entry is always extracted to this one fixed file in SUM_DIR, so each call overwrites
        // what the previous call left.
        String fileToBeExtracted = SUMConstants.SUM_DIR + File.separator + "About.properties";
        long ppmBuildNo = 0;
        FileInputStream fileInputStream=null;
        BufferedInputStream bufferedInputStream=null;
        ZipInputStream zin=null;
        OutputStream out=null;
        try {
            // Deleting first keeps an older extraction from being read back if this archive cannot
            // be opened.
            if (new File(fileToBeExtracted).exists()) {
                new File(fileToBeExtracted).delete();
            }
            String zipPackage = SUMConstants.SUM_DIR + File.separator + ppmName;
            final String canonicalDestinationfilePath = new File(zipPackage).getCanonicalPath();
            final String canonicalDestinationDirPath = new File(SUMConstants.SUM_DIR).getCanonicalPath();
            // The canonical path of SUM_DIR/ppmName must lie under SUM_DIR plus a separator. For
            // example, ppmName "../x.ppm" resolves into SUM_DIR's parent, fails the prefix test
            // and returns -1 before any file is written.
            if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                LOGGER.log(Level.SEVERE, "The ppm file name = {0} is malicious. So it will not be parsed", new Object[]{ppmName});
                return -1;
            }
            // The target file is created before the entry is found. An archive without
            // html/About.properties therefore leaves an empty file, its BUILD_NUMBER reads as null
            // and the method returns 0.
            out = new FileOutputStream(fileToBeExtracted);
            fileInputStream = new FileInputStream(zipPackage);
            bufferedInputStream=new BufferedInputStream(fileInputStream);
            zin = new ZipInputStream(bufferedInputStream);
            ZipEntry ze=null;
            while ((ze = zin.getNextEntry()) != null) {
                // Only this exact entry path is copied, and the loop stops at the first match.
                if (ze.getName().equals("html/About.properties")) {
                    byte[] buffer = new byte[9000];
                    int len;
                    while ((len = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    // Closing here flushes the extracted bytes before the file is read back below;
                    // the second close in the finally block only repeats it.
                    out.close();
                    break;
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while extracting the PPM file : ",e);
        }
    	finally {
    		try{
    			if (out != null)
    			{
    				out.close();
                }
    		}catch(Exception e){}
    		try{
    			if (zin != null)
    			{
    				zin.close();
                }
    		}catch(Exception e){}
    		try{
    			if (bufferedInputStream != null)
    			{
    				bufferedInputStream.close();
                }
    		}catch(Exception e){}
    		try{
    			if (fileInputStream != null)
    			{
    				fileInputStream.close();
                }
    		}catch(Exception e){}
    	}
        // The extracted file is read back as properties; extraction errors above were only logged,
        // so this runs on whatever was written.
        File file = new File(fileToBeExtracted);
        FileInputStream aboutFileStream=null;
        if(file.exists())
        {
            try {
        		Properties aboutProp=new Properties();
        		aboutFileStream=new FileInputStream(file);
        		aboutProp.load(aboutFileStream);
                // A missing key keeps the default 0 instead of failing.
                if (aboutProp.getProperty("BUILD_NUMBER") == null) {
                    return ppmBuildNo;
                }
                // A non-numeric value is caught below and also leaves 0.
                ppmBuildNo = Long.parseLong(aboutProp.getProperty("BUILD_NUMBER"));
            } catch (IOException|NumberFormatException e) {
                LOGGER.log(Level.SEVERE, "Exception while reading the build number from PPM : ",e);
            }finally
            {
            	try{
            		if (aboutFileStream != null)
            		{
            			aboutFileStream.close();
                    }
            	}catch(Exception e){}
            }
        }
        LOGGER.log(Level.INFO, "The build number of PPM = {0} is {1}", new Object[]{ppmName, ppmBuildNo});
        return ppmBuildNo;
    }

    /**
     * Copies rather than moves: the source in SUM_DIR stays, and a file of the same name in
     * PATCH_DIR is replaced.
     */
    private void movePPMFile(String ppmName) throws IOException {
        try {
            String src = SUMConstants.SUM_DIR + File.separator + ppmName;
            String dest = FileConstants.PATCH_DIR + File.separator + ppmName;
            LOGGER.log(Level.INFO, "Moving the file {0} to {1}", new Object[]{src, dest});	
            // PATCH_DIR must exist for this copy and for writeInstallDetails, which startUpgrade
            // calls next.
            if (!createDirs(FileConstants.PATCH_DIR)) {
                LOGGER.log(Level.SEVERE, "Problem occured while creating {0} ", FileConstants.PATCH_DIR);
                throw new IOException("unable to Create directory");
            }
            Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while moving the PPM file ");
            throw ex;
        }
    }

    /**
     * For a new directory, returns the mkdirs result. For an existing path, it grants execute,
     * read and write permissions and returns true whatever those calls report.
     */
    public boolean createDirs(String dir) {
        boolean status = false;
        File directory = new File(dir);
        if (!directory.exists()) {
            status = directory.mkdirs();
        } else {
            directory.setExecutable(true);
            directory.setReadable(true);
            directory.setWritable(true);
            status = true;
        }
        return status;
    }

    /**
     * Deletes only the direct entries of dir. The delete results are not checked, so a non-empty
     * subdirectory stays in place without any report.
     */
    public void deleteFiles(String dir) {
        LOGGER.log(Level.SEVERE, "Deleting all the file from the directory : {0} ", dir);
        File directory = new File(dir);
        if (directory.exists()) {
            for (File f : directory.listFiles()) {
                f.delete();
            }
        }
    }

    /**
     * Copies OpManagerDistribution.jar from CLASSES_DIR into SUM_DIR, creating SUM_DIR first; any
     * failure is logged and rethrown, so startUpgrade stops.
     */
    private void moveDistributionJar() throws Exception {
        try {
            if (!createDirs(SUMConstants.SUM_DIR)) {
                LOGGER.log(Level.SEVERE, "Problem occured while creating {0} ", SUMConstants.SUM_DIR);
                throw new IOException("unable to Create directory");
            }
            String src = FileConstants.CLASSES_DIR + File.separator + "OpManagerDistribution.jar";
            String dest = SUMConstants.SUM_DIR + File.separator + "OpManagerDistribution.jar";
            Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while moving JAR  ");
            throw e;
        }
    }

    /**
     * A null name writes nothing and leaves any earlier insdet.tmp in place.
     */
    private void writeInstallDetails(String ppmName) throws Exception {
        if (ppmName == null) {
            return;
        }
        String fileName = FileConstants.PATCH_DIR + File.separator + "insdet.tmp";
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        try (FileOutputStream fos = new FileOutputStream(file); DataOutputStream dos = new DataOutputStream(fos);) {
            // writeBytes keeps only the low eight bits of each char, so the file holds the bare
            // name as single-byte text with no length prefix or line end.
            dos.writeBytes(ppmName);

        }
    }

    /**
     * Central-server form of startUpgrade: isProbe is false, so no NOC connection details go into
     * the environment.
     */
    public void startUpgrade(String ppmName) throws Exception {
        startUpgrade(ppmName, false);
    }

    public void startUpgrade(String ppmName, boolean isProbe) throws Exception {
        try {
            // Order matters: the jar and package must be in place, and PATCH_DIR created by
            // movePPMFile, before insdet.tmp is written and the script starts. An exception in any
            // step propagates, and no shutdown is scheduled.
            moveDistributionJar();
            movePPMFile(ppmName);
            writeInstallDetails(ppmName);
            List<String> commandToBeExecuted = new ArrayList<>();
            // The script is chosen only by whether the lowercase os.name contains "win": Windows
            // runs the batch file through cmd.exe /C, and other systems run the shell script
            // through sh.
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                commandToBeExecuted.add("cmd.exe");
                commandToBeExecuted.add("/C");
                commandToBeExecuted.add(SUMConstants.WIN_UPGRADE_BAT);
            } else {
                commandToBeExecuted.add("sh");
                commandToBeExecuted.add(SUMConstants.LIN_UPGRADE_SH);
            }
            // The script arguments are flag/value pairs: the local web port, whether HTTPS is on,
            // and whether this is a probe.
            commandToBeExecuted.add("-localPort");
            commandToBeExecuted.add(NmsUtil.getWebServerPort());
            commandToBeExecuted.add("-isSSLEnabled");
            commandToBeExecuted.add(String.valueOf(OpmStartupUtil.getInstance().isHttpsEnabled()));
            commandToBeExecuted.add("-isProbe");
            commandToBeExecuted.add(String.valueOf(isProbe));

            ProcessBuilder probuilder = new ProcessBuilder(commandToBeExecuted);
            Map<String, String> env = probuilder.environment();

            // A probe passes the NOC server name, port, protocol, region ID, auth key and probe
            // key to the child only through environment variables.
            if (isProbe) {
                env.put("nocServer", NOCServerCommAPI.getInstance().getNOCServerName());
                env.put("nocPort", String.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()));
                env.put("nocProtocol", NOCServerCommAPI.getInstance().getNOCProtocol());
                env.put("regionID", NOCServerCommAPI.getInstance().getRegionID());
                env.put("authKey", DistributedProbeUtil.getAuthKey());
                env.put("probeID", NmsUtil.getProbeKey());
            }

            // Each SSL system property that is set is copied into the child's environment under
            // the same dotted name; unset ones are skipped.
            List<String> sslValues = Arrays.asList("javax.net.ssl.trustStore", "javax.net.ssl.keyStore", "javax.net.ssl.trustStorePassword",
                    "javax.net.ssl.keyStorePassword", "https.protocols");
            for (String sslKey : sslValues) {
                if (System.getProperty(sslKey) != null) {
                    env.put(sslKey, System.getProperty(sslKey));
                }
            }

            // The script runs from the product root directory, so relative paths it uses resolve
            // there.
            probuilder.directory(new File(PureUtils.rootDir));
            File logFile = new File(SUMConstants.SMT_UPD_LOGS_DIR + "upgradeController.log");
            File errFile = new File(SUMConstants.SMT_UPD_LOGS_DIR + "upgradeController.err");
            // Old log and error files are removed so the redirected output holds only this run.
            if (logFile.exists()) {
                logFile.delete();
            }
            if (errFile.exists()) {
                errFile.delete();
            }
            probuilder.redirectOutput(logFile);
            probuilder.redirectError(errFile);
            // The process is started and not waited for; its exit status is never read.
            probuilder.start();

            // Five seconds after launch the JVM exits through shutDownServer, leaving the started
            // script running on its own.
            Runnable shutDown
                    = () -> {
                shutDownServer();
            };

            ScheduledExecutorService executor
                    = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(shutDown, 5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while starting UpdateManger ");
            throw ex;
        }
    }

    private static boolean startedAsService() {
        return System.getProperty("startingAsService") != null && System.getProperty("startingAsService").equals("true");
    }

    /**
     * Returns an empty set when the file is absent; a load error is printed, and whatever was read
     * before it is returned.
     */
    public Properties getStoredPPMProps() {
        Properties ppmProps = new Properties();
        InputStream in=null;
        try {
            File f = new File(SUMConstants.PPMPROPERTIES);
            if (!f.exists()) {
                return ppmProps;
            }
            in = new FileInputStream(f);
            ppmProps.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }finally
        {
        	try{
        		if(in!=null)
        		{
        			in.close();
        		}
        	}catch(Exception e){}
        }
        return ppmProps;
    }

    /**
     * Recreates the properties file, then writes ppmProps into it. A failure to create the file is
     * logged, but the write is still tried, and a failed write is only logged.
     */
    public void storePPMProps(Properties ppmProps) {
        try {
            File f = new File(SUMConstants.PPMPROPERTIES);
            createDirs(SUMConstants.SUM_DIR);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            f.setReadable(true);
            f.setWritable(true);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while creating PPM property fie", e);
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(SUMConstants.PPMPROPERTIES);
            ppmProps.store(fos, "PPM details to be downloaded");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while storing PPM property file", e);
        } finally {
            if (fos != null){
                try{fos.close();}catch(Exception e){}
            }
        }
    }

    /**
     * Returns "" when no properties are stored; when properties exist without PPM_NAME, the result
     * is null.
     */
    public String getPPMName() {
        String ppmName = "";
        try {
            Properties ppmProps = getStoredPPMProps();
            if (!ppmProps.isEmpty()) {
                ppmName = (String) ppmProps.get("PPM_NAME");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting PPMName",e);
        }
        return ppmName;
    }

    /**
     * System.exit(0) does not return: it runs the JVM's shutdown hooks and ends every thread,
     * including the scheduler thread that called this.
     */
    private void shutDownServer() {
        try {
            LOGGER.log(Level.SEVERE, "Shutting down the Product");
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares free space on the root "/" in gibibytes, rounded to two decimals, with requiredSize
     * in the same unit.
     */
    public boolean checkDiskSpace(double requiredSize) {
        // Locale.ENGLISH fixes the decimal separator to '.', so Double.valueOf can parse the
        // formatted text whatever the default locale is.
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        double usableGB = new File("/").getUsableSpace() / (1024.0 * 1024.0 * 1024.0);
        // For example, 5,368,709,120 usable bytes is exactly 5.0, formatted "5.00", so a
        // requiredSize of 5.0 passes; 4.996 rounds to "5.00" and passes too.
        double diskSpace = Double.valueOf(df.format(usableGB));
        return diskSpace >= requiredSize;
    }
    
    /**
     * Tries to grant execute, read and write on each path. The results are not checked, so the
     * method returns true even for paths that do not exist.
     */
    public boolean setPermission(List<String> files) {
        for (String filePath : files) {
            File file = new File(filePath);
            file.setExecutable(true);
            file.setReadable(true);
            file.setWritable(true);
        }
        return true;
    }

    /**
     * Splits probe names by their AUTODOWNLOAD flag into two queues, stored under
     * autoDownloadEnabledList and autoDownloadDisabledList; a null status array means every row is
     * read.
     */
    public Properties getProbeList(Object[] status) {
        Properties toRet = new Properties();
        SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));
        sq.addSelectColumn(new Column("EEUpgradeDetails", "PROBENAME"));
        sq.addSelectColumn(new Column("EEUpgradeDetails", "AUTODOWNLOAD"));
        if (status != null) {
            // Limits the rows to those whose STATUS matches the given status values.
            sq.setCriteria(new Criteria(new Column("EEUpgradeDetails", "STATUS"), status, 8));
        }
        DataSet ds = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection con = null;
        try {
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, con);
            // Each queue holds at most 1000 names. Adding a 1001st throws, the catch below only
            // prints it, and the method then returns without either list.
            BlockingQueue autoDownloadEnabledList = new ArrayBlockingQueue<String>(1000);
            BlockingQueue autoDownloadDisabledList = new ArrayBlockingQueue<String>(1000);
            while (ds.next()) {
                // A null AUTODOWNLOAD makes the unboxing cast throw, which also ends the loop
                // early.
                if ((boolean) ds.getValue("AUTODOWNLOAD")) {
                    autoDownloadEnabledList.add((String) ds.getValue("PROBENAME"));
                } else {
                    autoDownloadDisabledList.add((String) ds.getValue("PROBENAME"));
                }
            }
            toRet.put("autoDownloadEnabledList",autoDownloadEnabledList);
            toRet.put("autoDownloadDisabledList",autoDownloadDisabledList);
            LOGGER.log(Level.SEVERE, "Auto download Disabled List :: {0}", autoDownloadDisabledList.toString());
            LOGGER.log(Level.SEVERE, "Auto download Enabled List :: {0}", autoDownloadEnabledList.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The data set and connection are closed in the finally block so that a failed query
            // still releases them.
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        return toRet;
    }

    /**
     * This function returns the probe details of all probe's
     *
     * @return List
     */
    public List getProbeInfo() {
        // -1 is the sentinel for no PROBEID filter, and the status filter stays off as well.
        return getProbeInfo(-1);
    }

    public List getProbeInfo(long probeID) {
        return getProbeInfo(probeID, null);
    }

    /**
     * This function returns the list of Probe's based on probeID and status
     *
     * @param probeID
     * @param status
     * @return List
     */
    public List getProbeInfo(long probeID, Object[] status) {
        // Each row becomes one Properties entry with mixed value types (Integer, Long, Boolean,
        // String); an exception stops reading, and the rows gathered so far are returned.
        List probeList = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));
        sq.addSelectColumn(new Column("EEUpgradeDetails", "*"));
        Criteria probeIDCriteria = null;
        Criteria statusCriteria = null;

        // setCriteria replaces any earlier criteria: with one filter given, that one applies, and
        // with both, the probe and status criteria are joined with and below.
        if (probeID != -1) {
            probeIDCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), probeID, 0);
            sq.setCriteria(probeIDCriteria);
        }
        if (status != null) {
            statusCriteria = new Criteria(new Column("EEUpgradeDetails", "STATUS"), status, 8);
            sq.setCriteria(statusCriteria);
        }

        if (probeIDCriteria != null && statusCriteria != null) {
            sq.setCriteria(probeIDCriteria.and(statusCriteria));
        }

        DataSet ds = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection con = null;
        try {
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, con);
            while (ds.next()) {
                Properties probeDetails = new Properties();
                int ppmStatus = (int) ds.getValue("STATUS");
                String probeName = (String) ds.getValue("PROBENAME");

                // STATUS and BUILD_NUMBER are cast to int, and PROBEID and TIME to long; a null in
                // any of these columns makes the unboxing cast throw.
                probeDetails.put("BUILDNUMBER", (int) ds.getValue("BUILD_NUMBER"));
                // A null PPMNAME is stored as "", which keeps the Properties put from receiving
                // null.
                probeDetails.put("PPMNAME", ds.getValue("PPMNAME")!=null?(String)ds.getValue("PPMNAME"):"");
                probeDetails.put("STATUS", ppmStatus);
                probeDetails.put("PROBENAME", probeName);
                probeDetails.put("probeDisplayName", OpmeeHandler.getInstance().getProbeDisplayName((long) ds.getValue("PROBEID")));
                probeDetails.put("TIME", (long) ds.getValue("TIME"));
                // LASTUPDATE is the TIME millisecond value rendered in ReportUtil's default
                // format, kept next to the raw TIME.
                String lastContact = ReportUtil.getInstance().formatDefaultTime((long) ds.getValue("TIME"));
                probeDetails.put("LASTUPDATE", lastContact);
                // PROBESTATUS is looked up live for each row, not read from the table.
                probeDetails.put("PROBESTATUS", DistributedNocUtil.getInstance().isProbeUp((String) ds.getValue("PROBENAME")));
                probeDetails.put("PROBEID", (long) ds.getValue("PROBEID"));

                String desc = (ds.getValue("DESCRIPTION") != null) ? (String) ds.getValue("DESCRIPTION") : "";
                // Fall back to the status based description when none is stored
                String description = getDescription(ppmStatus, probeName);
                desc=("".equals(desc))?description:desc;
                probeDetails.put("DESCRIPTION", desc);
                probeDetails.put("AUTODOWNLOAD", (boolean) ds.getValue("AUTODOWNLOAD"));
                probeList.add(probeDetails);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching data : ", e);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        return probeList;
    }

    /**
     * On role 2 the null name is replaced by the region ID in the next overload, so only that row
     * is updated; on other roles a null name updates every row.
     */
    public void updateStatus(int status, String desc) {
        updateStatus(null, status, desc);
    }

    public void updateStatus(String probeName, int status, String desc) {
        if (NmsUtil.getServerRole() == 2) {
            probeName = NOCServerCommAPI.getInstance().getRegionID();
        }
        updateStatus(probeName, status, desc, null);
    }

    /**
     * Synchronized on the singleton, so table writes and changes to maxStatus happen one call at a
     * time. A null probeName leaves the update without criteria, changing every row; a null desc
     * or fileName leaves that column untouched. After the write, role 2 forwards the changed
     * fields to the central server, and role 1 pushes them to the browser.
     */
    public synchronized void updateStatus(String probeName, int status, String desc, String fileName) {
        LOGGER.log(Level.INFO, "updateStaus -: probeName=" + probeName + ", status=" + status + ", desc=" + desc + ", fileName=" + fileName);
        Properties probePPMStatus = new Properties();
        UpdateQuery probeStatus = new UpdateQueryImpl("EEUpgradeDetails");

        if (probeName != null) {
            probeStatus.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBENAME"), probeName, 0));
            probePPMStatus.setProperty("PROBENAME", probeName);
        }
        try {
            if (desc != null) {
                // An empty description is replaced by the one for the status
                if ("".equals(desc)) {
                    desc = getDescription(status, probeName);
                }
                probeStatus.setUpdateColumn("DESCRIPTION", desc);
                probePPMStatus.setProperty("DESCRIPTION", desc);
            }

            if (fileName != null) {
                probeStatus.setUpdateColumn("PPMNAME", fileName);
                probePPMStatus.setProperty("PPMNAME", fileName);
            }

            // STATUS is always written; the properties copy carries it as a string for the central
            // server or the UI.
            probeStatus.setUpdateColumn("STATUS", status);
            probePPMStatus.setProperty("STATUS", String.valueOf(status));
            DataAccess.update(probeStatus);

            if (NmsUtil.getServerRole() == 2) {
                RegionalSUMUtil.getInstance().sendDataToCentral(probePPMStatus);
            } else if (NmsUtil.getServerRole() == 1) {
                Properties toSend = new Properties();
                if (probeName != null) {
                    // A higher status becomes the new maximum at once. A lower one may mean the
                    // row that held the maximum dropped, so the real maximum is reloaded from the
                    // table. For example, with max 330 a probe moves to 310, and initStatus checks
                    // whether another row still holds 330. An equal status changes nothing.
                    if (status > maxStatus) {
                        maxStatus = status;
                    } else if (status < maxStatus) {
                        initStatus();
                    }

                    // The UI message is keyed by the probe's object ID, and PROBESTATUS adds the
                    // probe's current up state.
                    long probeID = MODBUtil.getInstance().getMoID(probeName);
                    probePPMStatus.setProperty("PROBESTATUS", Boolean.toString(DistributedNocUtil.getInstance().isProbeUp(probeName)));
                    toSend.put(probeID, probePPMStatus);
                } else {
                    // An update with no probe name changed every row, so the maximum is always
                    // reloaded.
                    toSend.put("all", probePPMStatus);
                    initStatus();
                }
                // pageDetails carries the top-band text computed from the maxStatus just updated.
                toSend.put("pageDetails", getTopBandMessage());
                sendStatusToUI(toSend);
            }
        } catch (DataAccessException e) {
            // Only DataAccessException is caught; runtime exceptions from the lookups or the send
            // propagate to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Stores only the AUTODOWNLOAD flag for the given probe. A probeID of -1 is refused with
     * false, and false is also returned when the update fails.
     */
    public boolean saveDetails(String downloadLimit, long probeID, boolean autoDownload) {
        try {
            UpdateQuery upgradeSettings = null;
            if (probeID == -1) {
                return false;
            }
            upgradeSettings = new UpdateQueryImpl("EEUpgradeDetails");
            upgradeSettings.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), probeID, 0));
            upgradeSettings.setUpdateColumn("AUTODOWNLOAD", autoDownload);
            LOGGER.log(Level.INFO, "The Auto download is set as {0} for the probe :: {1}", new Object[]{autoDownload, probeID});
            DataAccess.update(upgradeSettings);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Converts the properties to JSON, wraps them under opm_ShowEnterpriseUpgradeStatus and
     * broadcasts the text to every connected session; failures are printed, not thrown.
     */
    private void sendStatusToUI(Properties probeStatus) {
        try {
            JSONObject dataObj = DistributedNocUtil.getInstance().propertiesToJSONObject(probeStatus);
            JSONObject notifObj = new JSONObject();
            notifObj.put("opm_ShowEnterpriseUpgradeStatus", dataObj);
            PNSProvider.sendToAllConnectedSessions(notifObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getProbeBuild(false) returns the highest recorded probe build, so status 300 is set only
     * when this server is newer than every probe. With an empty table the -1 result makes the
     * comparison true, but the update finds no rows. The null description keeps the stored
     * descriptions.
     */
    private void checkAndUpdateStatus() {
        try {
            int centralBuildNo = Integer.parseInt(NmsWrapperUtil.getBuildNumber());
            if (centralBuildNo > getProbeBuild(false)) {
                updateStatus(300, null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating the Status",e);
        }
    }

    /**
     * Reloads maxStatus with the highest STATUS in the table: the sort flag false orders
     * descending, and only the first row is read. With no rows or a query error, maxStatus keeps
     * its old value.
     */
    public void initStatus() {
        SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));
        sq.addSelectColumn(new Column("EEUpgradeDetails", "STATUS"));
        sq.setRange(new Range(1, 0));
        sq.addSortColumn(new SortColumn(new Column("EEUpgradeDetails", "STATUS"), false));

        DataSet ds = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection con = null;
        try {
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, con);
            if (ds.next()) {
                maxStatus = (int) ds.getValue("STATUS");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * getMin true sorts BUILD_NUMBER ascending, so the first row holds the lowest build; false
     * gives the highest. Returns -1 when the table is empty or the query fails.
     */
    public int getProbeBuild(boolean getMin) {
        SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));
        sq.addSelectColumn(new Column("EEUpgradeDetails", "BUILD_NUMBER"));
        sq.setRange(new Range(1, 0));
        sq.addSortColumn(new SortColumn(new Column("EEUpgradeDetails", "BUILD_NUMBER"), getMin));

        DataSet ds = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection con = null;
        int probeBuildNumber = -1;
        try {
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, con);
            if (ds.next()) {
                probeBuildNumber = (int) ds.getValue("BUILD_NUMBER");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting max probe build number :: ", e);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        return probeBuildNumber;
    }

    public void storeUpgradeDetails(long moID, String regionID) {
        // The default form always refreshes an existing row.
        storeUpgradeDetails(moID, regionID, true);
    }

    /**
     * Creates the row for a new probe with this server's build, status 320 and a compatible
     * description. For an existing row, when isUpdateRequired is true, it refreshes BUILD_NUMBER
     * and moves status 300 to 320; when it is false, nothing changes.
     */
    public void storeUpgradeDetails(long moID, String regionID, boolean isUpdateRequired) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));
            sq.addSelectColumn(new Column("EEUpgradeDetails", "*"));
            sq.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), moID, 0));
            DataObject obj = DataAccess.get(sq);
            if (obj.isEmpty()) {
                Row mapEntry = new Row("EEUpgradeDetails");
                mapEntry.set("PROBEID", moID);
                mapEntry.set("PROBENAME", regionID);
                mapEntry.set("BUILD_NUMBER", Long.parseLong(NmsWrapperUtil.getBuildNumber()));
                mapEntry.set("STATUS", 320);
                mapEntry.set("DESCRIPTION", "Probe is compatible with Central server");
                // TIME is set only when the row is created; the update path leaves it as it was.
                mapEntry.set("TIME", System.currentTimeMillis());
                DataObject dobj = new WritableDataObject();
                try {
                    dobj.addRow(mapEntry);
                    DataAccess.add(dobj);
                } catch (DataAccessException e) {
                    LOGGER.log(Level.SEVERE, "Exception while adding EEUpgradeDetails between region with moid" + moID, e);
                }
            } else {
                if (isUpdateRequired) {
                    // getOriginalValue reads STATUS as loaded from the table, before any set made
                    // in this call.
                    Row r = obj.getFirstRow("EEUpgradeDetails");
                    r.set("BUILD_NUMBER", NmsWrapperUtil.getBuildNumber());
                    // A probe marked with the central server upgrade status becomes compatible again
                    if ((int) r.getOriginalValue("STATUS") == 300) {
                        r.set("STATUS", 320);
                    }
                    obj.updateRow(r);
                    DataAccess.update(obj);
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting data from EEUpgradeDetails", e);
        }
    }

    /**
     * Maps the cached maxStatus to a top-band message and the showUpdate and showUpload flags.
     * Only 200 and 201 enable showUpdate, and only 310 and 320 enable showUpload; any unlisted
     * value, including the initial Integer.MAX_VALUE, yields an empty set.
     */
    public Properties getTopBandMessage() {
        Properties toRet = new Properties();
        switch (maxStatus) {
            case 200:
            case 201:
                toRet.put("topBand", NmsUtil.GetString("opmee.smartupdate.topbandinfo.ppmreceived"));
                toRet.put("showUpdate", true);
                toRet.put("showUpload", false);
                break;
            case 210:
            case 240:
            case 220:
            case 221:
            case 230:
                toRet.put("topBand", NmsUtil.GetString("opmee.smartupdate.topbandinfo.sendPPM"));
                toRet.put("showUpload", false);
                toRet.put("showUpdate", false);
                break;
            case 250:
            case 270:
            case 260:
                toRet.put("topBand", NmsUtil.GetString("opmee.smartupdate.topbandinfo.downloadfailed"));
                toRet.put("showUpload", false);
                toRet.put("showUpdate", false);
                break;
            case 300:
                toRet.put("topBand", NmsUtil.GetString("opmee.smartupdate.topbandinfo.centralupgraded"));
                toRet.put("showUpload", false);
                toRet.put("showUpdate", false);
                break;
            case 310:
                toRet.put("topBand", NmsUtil.GetString("opmee.smartupdate.topbandinfo.upgradesuccess"));
                toRet.put("showUpload", true);
                toRet.put("showUpdate", false);
                break;
            case 320:
                toRet.put("topBand", NmsUtil.GetString("opmee.smartupdate.topbandinfo.upload"));
                toRet.put("showUpload", true);
                toRet.put("showUpdate", false);
                break;
            case 330:
            case 340:
                toRet.put("topBand", NmsUtil.GetString("opmee.smartupdate.topbandinfo.upgrading"));
                toRet.put("showUpload", false);
                toRet.put("showUpdate", false);
                break;
            case 350:
                toRet.put("topBand", NmsUtil.GetString("opmee.smartupdate.topbandinfo.upgradefailed"));
                toRet.put("showUpload", false);
                toRet.put("showUpdate", false);
                break;
        }
        return toRet;
    }

    /**
     * Returns the localized text for a status, or "" for an unlisted one; probeName is used only
     * to find a failure log.
     */
    public String getDescription(int status, String probeName) {
        String desc = "";
        // logLoc is the link path used in the page text, while failedLogFile is the same zip
        // looked up under SUPPORT_DIR on disk.
        String logLoc = File.separator + "support" + File.separator + probeName + "_failed.zip";

        File failedLogFile = new File(FileConstants.SUPPORT_DIR + File.separator + probeName + "_failed.zip");
        switch (status) {
            case 200:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.placedSuccessfully");
                break;
            case 201:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.downloadcompleted");
                break;
            case 210:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.yettosenddownloadreq");
                break;
            case 220:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.downloadinprogress");
                break;
            case 221:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.yettobeplaced");
                break;
            case 230:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.requestreceived");
                break;
            case 240:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.downloadrequestsend");
                break;
            case 350:
            case 250:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.downloadfailed");
                // 350 shares the link handling with 250 but takes the upgrade-failed text instead
                // of the download-failed one.
                if (status == 350) {
                    desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.upgradefailed");
                }
                // When a failure zip exists for the probe, the bare "<a>" placeholder in the text
                // becomes an anchor linking to it; otherwise the text is returned unchanged.
                if (failedLogFile.exists()) {
                    String logTag = "<a href=\"" + logLoc + "\">";
                    desc = desc.replace("<a>", logTag);
                }
                break;
            case 260:
                // The nodiskspace text gets the value 5.0 inserted through MessageFormat.
                desc = MessageFormat.format(NmsUtil.GetString("opmee.smartupdate.statusdesc.nodiskspace"), 5.0);
                break;
            case 270:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.partialcompleted");
                break;
            case 310:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.upgradeSuccess");
                break;
            case 320:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.sameVersion");
                break;
            case 330:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.upgradewillbestarted");
                break;
            case 340:
                desc = NmsUtil.GetString("opmee.smartupdate.statusdesc.upgradeinprogress");
        }
        return desc;
    }
}
