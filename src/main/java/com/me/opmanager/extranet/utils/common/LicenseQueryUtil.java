package com.me.opmanager.extranet.utils.common;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Central's licence file (conf/AdventNetLicense.xml) for the probes, passed on as it is (nothing here makes,
 * grants or alters a licence), and the managed-device count per probe.
 * The licence travels as a DataObject of type DOWNLOAD_REQUEST (13) whose object data is a HashMap:
 * "fileName" and "fileContent" (byte[] of the file), or "fileName" and "message" when Central has no such file.
 */
public class LicenseQueryUtil {

    private static final String LICENSE_FILE = "AdventNetLicense.xml";

    private static LicenseQueryUtil instance = null;

    /** regionID -> licence file name still to be sent to that probe. */
    private final Hashtable toBeSent = new Hashtable();

    private LicenseQueryUtil() {
    }

    public static synchronized LicenseQueryUtil getInstance() {
        if (instance == null) {
            instance = new LicenseQueryUtil();
        }
        return instance;
    }

    /** Copies Central's licence file to state/license; false when there is none. */
    public boolean copyLicenseFileToTempDir() {
        return copyToTempDir(LICENSE_FILE) != null;
    }

    /** Marks the licence file to be sent to the probe (after its next patch-version exchange). */
    public void updateLicenseToBeSendToProbe(String regionID, String licenseFileName) {
        if (regionID != null && licenseFileName != null) {
            toBeSent.put(regionID, licenseFileName);
        }
    }

    /** Queues the licence marked for the probe, if any. */
    public void checkAndUpdateLicenseToProbe(String regionID) {
        String fileName = regionID == null ? null : (String) toBeSent.remove(regionID);
        if (fileName == null) {
            return;
        }
        DataObject dataObject = getLicenseDOForProbe(regionID, fileName);
        if (dataObject != null && SPPNOCHandler.getInstance().sendDataToPeer(regionID, dataObject, DataTransferID.DOWNLOAD_REQUEST)) {
            DistributedLogManager.DISTOUT.log("Licence file " + fileName + " queued for DMS " + regionID, 2);
        }
    }

    /** The licence file for the probe (a fresh copy of the conf file), or a message that there is none. */
    public DataObject getLicenseDOForProbe(String regionID, String fileName) {
        String name = new File(fileName).getName();
        HashMap content = new HashMap();
        content.put("fileName", name);
        try {
            File copy = copyToTempDir(name);
            if (copy != null) {
                content.put("fileContent", Files.readAllBytes(copy.toPath()));
            } else {
                content.put("message", "The licence file " + name + " is not present on the Central Server.");
            }
            DataObject dataObject = DataObjectUtil.getDataObject(content);
            dataObject.setNotificationType(DataTransferID.DOWNLOAD_REQUEST);
            dataObject.setRegionID(regionID);
            return dataObject;
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to read the licence file " + name + " for DMS " + regionID, e);
            return null;
        }
    }

    /** Probe name -> number of managed devices (Node objects) of the probe. */
    public Map getDeviceCountVsProbes() {
        Map counts = new HashMap();
        String query = "select RegionalServerInfo.NAME, count(ManagedObject.NAME) from RegionalServerInfo left join ManagedObject"
                + " on ManagedObject.PROBEID = RegionalServerInfo.STARTID and ManagedObject.MANAGED = true"
                + " and ManagedObject.CLASSNAME in (?, ?, ?) group by RegionalServerInfo.NAME";
        try {
            Connection conn = NmsWrapperUtil.getConnectionPool().getConnection();
            try (PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, Node.class.getName());
                ps.setString(2, SnmpNode.class.getName());
                ps.setString(3, OpManagerObject.class.getName());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        counts.put(rs.getString(1), Integer.valueOf(rs.getInt(2)));
                    }
                }
            }
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to count the devices of the DMSs", e);
        }
        return counts;
    }

    /** Copy of CONF_DIR/name in state/license, or null when the conf file does not exist. */
    private synchronized File copyToTempDir(String name) {
        File source = new File(FileConstants.CONF_DIR, name);
        if (!source.isFile()) {
            DistributedLogManager.DISTERR.log("No licence file " + source + " to pass to the DMSs", 2);
            return null;
        }
        File copy = new File(FileHandler.getFilePath("license" + File.separator + name));
        try {
            copy.getParentFile().mkdirs();
            Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy;
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to copy the licence file " + source, e);
            return null;
        }
    }
}
