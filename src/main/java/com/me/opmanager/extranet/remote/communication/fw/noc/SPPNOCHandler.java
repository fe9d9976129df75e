/*
 * Keeps one session per region (probe) and answers the handshake messages a probe sends to this
 * central server: the ID request that registers it and the patch-version request that checks
 * compatibility. getSession creates a session only for a region with a row in the
 * RegionalServerInfo table. It stores the session in commTable and at once pushes a patch-version
 * request to the peer. processIdRequest runs the build, database and failover checks in that order
 * and returns a short reply at the first mismatch; otherwise it registers the server and builds
 * the full reply in sendResponseForRequestID. Every reply is a Root element with one child Element
 * whose attributes carry the result, and shutDown closes every stored session before clearing the
 * singleton.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.PatchVersionChecker;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.RMEUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.sum.pdm.SUMUtil;
import com.me.opmanager.itomee.fw.sum.pdm.central.CentralPPMDownloadManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SPPNOCHandler extends ListenerRegistration implements DataTransferID {
    /**
     * Maps a region ID to its SPPNOCSession. Entries are added only by getSession and dropped by
     * removeSession, and isValidProbe reads the keys.
     */
    private Hashtable commTable = new Hashtable();
    /**
     * Singleton instance; shutDown resets it to null, so the next getInstance builds a new handler
     * with an empty session table.
     */
    private static SPPNOCHandler handle = null;
    private SPPCommInitIfc serverInitImpl = null;
    /**
     * Patch version of this server, read once in the constructor and compared with the probe's
     * version in processPatchVersionRequest.
     */
    private String nocPatchVersion = null;
    /**
     * Per-probe detail maps keyed by probe name, filled only through setProbeDetails.
     */
    private HashMap probeDetailsHash = new HashMap();
    /**
     * Update-manager API set up in the constructor; processPatchVersionRequest later uses its
     * isCompatible and getMessage.
     */
    UpdateManagerAPIImpl update = null;

    /**
     * init must run with the config path and root directory before getCurrentPatchVersion, because
     * the patch version is read from that configured location.
     */
    private SPPNOCHandler() {
        this.update = new UpdateManagerAPIImpl();
        Properties p = new Properties();
        p.put("ConfPath", "conf");
        p.put("RootDir", PureUtils.rootDir);
        this.update.init(p);
        this.nocPatchVersion = this.update.getCurrentPatchVersion();
    }

    /**
     * Synchronized so that two threads making the first call at the same time still build only one
     * handler.
     */
    public static synchronized SPPNOCHandler getInstance() {
        if (handle == null) {
            handle = new SPPNOCHandler();
        }
        return handle;
    }

    /**
     * Returns null for a null ID or for a region with no database row, so callers must handle a
     * missing session. Because the method is synchronized, one thread at a time can create a
     * session, so a region gets one session even when several threads ask for it at once.
     */
    public synchronized SPPNOCSession getSession(String regionID) {
        if (regionID == null) {
            return null;
        }
        SPPNOCSession session = (SPPNOCSession)this.commTable.get(regionID);
        if (session == null) {
            if (!this.isRegionInDB(regionID)) {
                return null;
            }
            session = new SPPNOCSession(regionID);
            this.commTable.put(regionID, session);
            // The patch-version reply builder is reused as a request here: "Send PatchVersion
            // Request" goes in the response attribute with an empty message. It is sent
            // immediately (true) so that the new peer reports its version before other traffic.
            DataObject dataObj = this.sendPatchVersionResponse("Send PatchVersion Request", "");
            session.sendDataToPeer(dataObj, PATCH_VERSION, true);
        }
        return session;
    }

    /**
     * True only when a session already exists, so a region that is registered in the database but
     * not yet asked for through getSession returns false.
     */
    protected boolean isValidProbe(String probeName) {
        return this.commTable.containsKey(probeName);
    }

    public void reInitialize() {
    }

    /**
     * Queued send; the same as the four-argument form with sendImmediately false.
     */
    public boolean sendDataToPeer(String regionID, DataObject dataObj, int notificationType) {
        return this.sendDataToPeer(regionID, dataObj, notificationType, false);
    }

    /**
     * Returns false when getSession yields no session (null or unknown region) or when any
     * exception is thrown. Otherwise it returns the session's own result. Calling this may create
     * the session first and send the patch-version request.
     */
    public boolean sendDataToPeer(String regionID, DataObject dataObj, int notificationType, boolean sendImmediately) {
        boolean check = false;
        try {
            SPPNOCSession session = this.getSession(regionID);
            if (session != null) {
                check = session.sendDataToPeer(dataObj, notificationType, sendImmediately);
            }
        }
        catch (Exception e) {
            check = false;
        }
        return check;
    }

    /**
     * Wraps the reply element from processIdRequest in a DataObject for transport.
     */
    public DataObject processRegionIdRequest(Element root) {
        Element elem = this.processIdRequest(root);
        return DataObjectUtil.getDataObject(elem);
    }

    /**
     * Reads the request flags from the root and copies them onto its first child, then checks and
     * registers the probe and returns the reply element. An exception at any point before the
     * reply is built turns into a normal reply that carries the exception message.
     */
    public Element processIdRequest(Element root) {
        Element retElem = null;
        String regionID = root.getAttribute("regionID");
        String warmStart = root.getAttribute("warmStart");
        String isInstallation = root.getAttribute("isInstallation");
        String registeredInCentralNotInProbe = root.getAttribute("RegisteredInCentralNotInProbe");
        // Only an explicit "false" (a cold start) copies the license file to the temp directory
        // and queues it for this region. An absent attribute gives "" and skips this step.
        if ("false".equals(warmStart)) {
            boolean fileCopyResult = LicenseQueryUtil.getInstance().copyLicenseFileToTempDir();
            if (fileCopyResult) {
                String licenseFileName = "AdventNetLicense.xml";
                LicenseQueryUtil.getInstance().updateLicenseToBeSendToProbe(regionID, licenseFileName);
            }
        }
        Properties retProps = new Properties();
        try {
            // The flags are copied onto the first child because XmlParseUtil.loadAttributes later
            // reads only that child's attributes.
            Element elem = XmlParseUtil.getFirstChild(root);
            DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
            String isDBCheck = null;
            boolean installFlag = false;
            // DOM getAttribute gives "" for an absent attribute, so this test is true only for
            // "true". installFlag later skips the API-key and upgrade steps.
            if (!isInstallation.trim().equals("") && isInstallation.trim().equals("true")) {
                installFlag = true;
                elem.setAttribute("isInstallation", isInstallation);
            }
            if (!registeredInCentralNotInProbe.trim().equals("") && registeredInCentralNotInProbe.trim().equals("true")) {
                elem.setAttribute("RegisteredInCentralNotInProbe", registeredInCentralNotInProbe);
            }
            elem.setAttribute("regionID", regionID);
            elem.setAttribute("warmStart", warmStart);
            // A missing or non-numeric notificationType throws NumberFormatException here. The
            // outer catch then replies with that message and nothing is registered.
            int notificationType = Integer.parseInt(elem.getAttribute("notificationType"));
            String errorMessage = null;
            // Only an ID_REQUEST runs the checks and the registration. Any other type goes
            // straight to a reply built from the empty retProps.
            if (elem != null && notificationType == ID_REQUEST) {
                
                //Build Check
                String build = elem.getAttribute("build");
                String centralBuild = NmsWrapperUtil.getBuildNumber();
                // The probe's build must equal the central build exactly, with no trimming, so
                // even a trailing space gives the Build Mismatch reply and the server is not
                // added.
                if (!build.equals(centralBuild)) {
                    return this.sendBuildMismatchResponse();
                }
                
                //DB Check
                String centralDB = parser.getDatabaseName();
                String probeDB = elem.getAttribute("ProbeDBType");
                // A mismatch only occurs when the central database is POSTGRESQL and the probe
                // reports another non-empty type. A probe reporting MSSQL against a POSTGRESQL
                // central fails; an MSSQL central with any probe type passes, and so does an empty
                // probe type.
                if (probeDB != null && !probeDB.equalsIgnoreCase("") && centralDB.equalsIgnoreCase("POSTGRESQL") && !probeDB.equalsIgnoreCase("POSTGRESQL")) {
                    return this.sendDBMismatchResponse();
                }
                
                // Failover Check
                isDBCheck = root.getAttribute("isDBCheck");
                // Only on an MSP central with isDBCheck "true": failover details are updated, and
                // a region that exists but is unmanaged gets the pass reply without being
                // re-registered. A region not found falls through to normal registration.
                if (NmsUtil.isMSPCentral && isDBCheck != null && !isDBCheck.trim().equals("") && isDBCheck.trim().equals("true")) {
                    MSPUtil.getInstance().updateFailOverDetails(elem);
                    TopoAPI api = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                    RegionalServerInfo regionalObj = (RegionalServerInfo)api.getByName(regionID);
                    if (regionalObj != null && !regionalObj.getManaged()) {
                        return this.sendDBCheckResponse();
                    }
                }
                // For a non-installation request whose stored registration status is "true", the
                // status is cleared on the region object and the reply is built as an
                // installation. The probe then receives the installation attributes and possibly
                // an auth key.
                if (!installFlag) {
                    String status = RegionalServerHandler.getInstance().getRegistrationStatus(regionID);
                    if (status != null && status.trim().equals("true")) {
                        this.updateRegistrationStatus(regionID);
                        isInstallation = "true";
                    }
                }
                
                // The child's attributes become the server properties. notificationType is removed
                // so that it is not passed to addRegionalServer.
                Properties props = XmlParseUtil.loadAttributes(elem);
                String serverMode = props.getProperty("serverMode");
                props.remove("notificationType");
                boolean isFreshInstallation = false;
                // If addRegionalServer throws, retProps stays the empty Properties created above,
                // and errorMessage carries the exception text into the reply.
                try {
                    retProps = RegionalServerHandler.getInstance().addRegionalServer(props);
                }
                catch (Exception exp) {
                    errorMessage = exp.getMessage();
                    DistributedLogManager.DISTERR.fail("Error while adding the DMS " + regionID, exp);
                }
                finally {
                    // The isFreshInstallation flag is read and then stripped so that it is not
                    // copied back to the probe.
                    if (retProps.getProperty("isFreshInstallation") != null) {
                        isFreshInstallation = retProps.getProperty("isFreshInstallation").equals("true");
                        retProps.remove("isFreshInstallation");
                    }
                }
                // Probe and upgrade details are stored only for a server that is not freshly
                // installed and that has an moID.
                if (!(isFreshInstallation || retProps == null || retProps.getProperty("moID") == null)) {
                    DistributedNocUtil.storeProbeDetailsinDB(retProps.getProperty("moID"));
                    long moID = Long.parseLong(retProps.getProperty("moID"));
                    SUMUtil.getInstance().storeUpgradeDetails(moID, regionID);
                }
                try {
                    // NAT settings are refreshed only on a warm start; a failure is printed and
                    // does not stop the reply.
                    if ("true".equals(warmStart)) {
                        NmsWrapperUtil.updateProbeNATSettings(regionID, serverMode);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // name is the key that sendResponseForRequestID turns into the regionID attribute on
            // both the child and the root.
            if (retProps != null) {
                retProps.put("warmStart", warmStart);
                retProps.put("name", regionID);
            }
            retElem = this.sendResponseForRequestID(retProps, errorMessage, isInstallation);
            if (!installFlag) {
                new APIKeyGenerator().generateProbeAPIKey(regionID);
                // External keys are sent only when the product context is 1. With the outer test
                // this means product ID 4 and context 1, because context 6 can never also be 1.
                if (FrameworkUtil.getProductId() == 4 || FrameworkUtil.getProductContext() == 6) {
                    if (FrameworkUtil.getProductContext() == 1) {
                        UserUtil.getInstance().sendExternalKeysDO();
                    }
                }
                // With an moID, a probe that has SUM info with status 310 is moved to status 320.
                // The last PPM download for that moID is then retried in either case.
                if (retProps.getProperty("moID") != null) {
                    List probeInfo = SUMUtil.getInstance().getProbeInfo(Long.parseLong(retProps.getProperty("moID")), new Object[]{310});
                    if (!probeInfo.isEmpty()) {
                        SUMUtil.getInstance().updateStatus(regionID, 320, "");
                    }
                    CentralPPMDownloadManager.getInstance().retryLastPPMDownload(Long.parseLong(retProps.getProperty("moID")));
                }
            }
        }
        catch (Exception e) {
            // A reply already built is kept, so failures in the API-key or upgrade steps do not
            // change what the probe receives.
            if (retElem == null) {
                retElem = this.sendResponseForRequestID(retProps, e.getMessage(), isInstallation);
            }
            e.printStackTrace();
        }
        return retElem;
    }

    /**
     * Reply for an unmanaged region on failover: it says the checks passed and carries no
     * registration data. Returns null if the document cannot be created.
     */
    private Element sendDBCheckResponse() {
        try {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("Root");
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(ID_REQUEST));
            request.setAttribute("message", "Build and DB check Pass");
            root.appendChild(request);
            return root;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
    }
    
    /**
     * Adds the central build number so that the probe can tell which build it must match. Returns
     * null if the document cannot be created.
     */
    private Element sendBuildMismatchResponse() {
        try {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("Root");
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(ID_REQUEST));
            request.setAttribute("message", "Build Mismatch");
            request.setAttribute("centralBuild", NmsWrapperUtil.getBuildNumber());
            root.appendChild(request);
            return root;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
    }

    /**
     * Database mismatch reply with only a message; returns null if the document cannot be created.
     */
    private Element sendDBMismatchResponse() {
        try {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("Root");
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(ID_REQUEST));
            request.setAttribute("message", "Database Mismatch");
            root.appendChild(request);
            return root;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the ID reply, copying each property only when it is present. Exceptions are printed
     * and swallowed, so the returned root may be null or may lack its child element.
     */
    private Element sendResponseForRequestID(Properties retProps, String message, String isInstallation) {
        Element root = null;
        Properties p = new Properties();
        try {
            Document doc = XmlParseUtil.createNewDocument();
            root = doc.createElement("Root");
            doc.appendChild(root);
            String s = null;
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(ID_REQUEST));
            if (message != null) {
                request.setAttribute("message", message);
            }
            // Any non-empty isInstallation, "false" included, adds the central base build and the
            // edition flag.
            if (!isInstallation.trim().equals("")) {
                request.setAttribute("isInstallation", isInstallation);
                request.setAttribute("CENTRAL_BASE_BUILD_NUMBER", String.valueOf(NCMEEUtil.centralBaseBuild));
                request.setAttribute("isNCMEE", String.valueOf(NCMEEUtil.getInstance().isEnterpriseEdition()));
            }
            // An auth key is generated only for an installation whose region is not yet known to
            // ProbeAuthenticationHandler, so a repeated installation request does not get a second
            // key.
            if (!ProbeAuthenticationHandler.getInstance().isRegionExists(retProps.getProperty("name")) && "true".equals(isInstallation)) {
                String key = ProbeAuthenticationHandler.getInstance().generateProbeAuthKey(retProps.getProperty("name"), false);
                request.setAttribute("authKey", key);
            }
            if (OpManagerServerUtil.distributed_Console) {
                request.setAttribute("distributed_Console", "true");
            } else {
                request.setAttribute("distributed_Console", "false");
            }

            if (retProps != null) {
                if ((s = retProps.getProperty("timeZone")) != null) {
                    request.setAttribute("timeZone", s);
                }
                if ((s = retProps.getProperty("ipAddress")) != null) {
                    request.setAttribute("ipAddress", s);
                }
                if ((s = retProps.getProperty("dnsName")) != null) {
                    request.setAttribute("dnsName", s);
                }
                if ((s = retProps.getProperty("osName")) != null) {
                    request.setAttribute("osName", s);
                }
                if ((s = retProps.getProperty("timeDiff")) != null) {
                    request.setAttribute("timeDiff", s);
                }
                if ((s = retProps.getProperty("moID")) != null) {
                    request.setAttribute("moID", s);
                }
                if ((s = retProps.getProperty("warmStart")) != null) {
                    request.setAttribute("warmStart", s);
                }
                if ((s = retProps.getProperty("readInterval")) != null) {
                    request.setAttribute("readInterval", s);
                }
                if ((s = retProps.getProperty("writeInterval")) != null) {
                    request.setAttribute("writeInterval", s);
                }
                if ((s = retProps.getProperty("name")) != null) {
                    request.setAttribute("regionID", s);
                    root.setAttribute("regionID", s);
                }
                if ((s = retProps.getProperty("startID")) != null) {
                    request.setAttribute("startID", s);
                }
                if ((s = retProps.getProperty("CustomerName")) != null) {
                    request.setAttribute("CustomerName", s);
                }
                if ((s = retProps.getProperty("Organisation")) != null) {
                    request.setAttribute("Organisation", s);
                }
                if ((s = retProps.getProperty("ContactPerson")) != null) {
                    request.setAttribute("ContactPerson", s);
                }
                if ((s = retProps.getProperty("ContactEmail")) != null) {
                    request.setAttribute("ContactEmail", s);
                }
                if ((s = retProps.getProperty("CustomerID")) != null) {
                    request.setAttribute("CustomerID", s);
                }
                if ((s = retProps.getProperty("natName")) != null) {
                    request.setAttribute("natName", s);
                }
                if ((s = retProps.getProperty("natPort")) != null) {
                    request.setAttribute("natPort", s);
                }
                if ((s = retProps.getProperty("natProtocol")) != null) {
                    request.setAttribute("natProtocol", s);
                }
                if ((s = retProps.getProperty("pollInterval")) != null) {
                    request.setAttribute("pollInterval", s);
                }
                // The server entries are nested Properties objects, so they are read with get;
                // getProperty returns null for values that are not Strings.
                if ((p = (Properties)retProps.get("Primary Server")) != null) {
                    request.setAttribute("PrimaryHost", p.getProperty("Host"));
                    request.setAttribute("PrimaryPort", p.getProperty("Port"));
                }
                if ((p = (Properties)retProps.get("Secondary Server")) != null) {
                    request.setAttribute("SecondaryHost", p.getProperty("Host"));
                    request.setAttribute("SecondaryPort", p.getProperty("Port"));
                }
                // Reports the role of this central server, not the probe's role.
                if (StartupHandlerUtil.getInstance().isPrimaryServer()) {
                    request.setAttribute("serverRole", "Primary");
                } else {
                    request.setAttribute("serverRole", "Secondary");
                }
                request.setAttribute("displayName", retProps.getProperty("displayName"));
                // CSTimeZone is the JVM's default zone ID, so the probe can compare it with its
                // own timeZone.
                s = TimeZone.getDefault().getID();
                request.setAttribute("CSTimeZone", s);
            } else {
                request.setAttribute("regionID", "");
                root.setAttribute("regionID", "");
            }
            root.appendChild(request);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Reply for a probe that is unknown to this server. It is typed as ID_REQUEST and holds only
     * the message, with no response or regionID attribute.
     */
    public DataObject sendShutdownResponse() {
        String message = "This DMS may not be a registered one with the Central Server or would have been deleted from the Central Server.\nPlease reinitialize and start the DMS.";
        Element root = null;
        Document doc = XmlParseUtil.createNewDocument();
        root = doc.createElement("Root");
        doc.appendChild(root);
        Element request = doc.createElement("Element");
        request.setAttribute("message", message);
        root.appendChild(request);
        DataObject dataObject = DataObjectUtil.getDataObject(root);
        dataObject.setNotificationType(ID_REQUEST);
        return dataObject;
    }

    /**
     * Decides whether the probe may run as it is. With equal builds (compared after trimming) the
     * answer is OK, or NEEDPATCH when a custom patch on the central side is missing from a
     * warm-started probe whose modules are populated. With different builds the update manager
     * decides.
     */
    public DataObject processPatchVersionRequest(Element elem) {
        
        String productContext = elem.getAttribute("productContext");
        String[] productContextArray = RMEUtil.getArray(productContext);
        String fpVersions = elem.getAttribute("fpVersions");
        String[] fpVersionArray = RMEUtil.getArray(fpVersions);
        String indfpVersions = elem.getAttribute("indfpVersions");
        String[] indfpVersionArray = RMEUtil.getArray(indfpVersions);
        String patchVersion = elem.getAttribute("patchVersion");
        String patchDisplayVersion = elem.getAttribute("patchDisplayVersion");
        String productName = elem.getAttribute("productName");
        String productVersion = elem.getAttribute("productVersion");
        String moduleName = elem.getAttribute("moduleName");
        String probeBuildNumber = elem.getAttribute("buildNumber");
        String centralBuildNumber = NmsWrapperUtil.getBuildNumber();
        String regionID = elem.getAttribute("regionIdStr");
        String customPathIdsStr = elem.getAttribute("customPatchIssueIds");
        String isModulesPopulated = elem.getAttribute("isModulesPopulated");
        String isWarmStart = elem.getAttribute("warmStart");
        // An empty patchVersion becomes null so that the compatibility and custom-patch checks
        // treat it as "no patch".
        if (patchVersion != null && patchVersion.equalsIgnoreCase("")) {
            patchVersion = null;
        }
        String response = "Acknowledged";
        String message = "";
        if (probeBuildNumber != null && probeBuildNumber.trim().equals(centralBuildNumber.trim())) {
            response = "OK";
            message = "Both the central and probe having same build number";
            // && binds tighter than ||, so the test is: either side has a patch version, and the
            // modules are populated.
            if ((this.nocPatchVersion != null && !this.nocPatchVersion.equals("") || patchVersion != null) && "true".equalsIgnoreCase(isModulesPopulated)) {
                if (PatchVersionChecker.getInstance().checkforCustomPatch(this.nocPatchVersion, patchVersion, regionID, customPathIdsStr) && "true".equalsIgnoreCase(isWarmStart)) {
                    response = "NEEDPATCH";
                    message = "Custom Patch applied in the central";
                }
            }
        } else {
            // Status 0 maps to OK and 3 to UNKNOWN; every other status maps to NEEDPATCH. The
            // message always comes from the update manager.
            int status = this.update.isCompatible(productName, productVersion, patchVersion, patchDisplayVersion, productContextArray, fpVersionArray, indfpVersionArray);
            if (status == 0) {
                response = "OK";
            } else if (status == 3) {
                response = "UNKNOWN";
            } else {
                response = "NEEDPATCH";
            }
            message = this.update.getMessage();
        }
        DistributedLogManager.DISTOUT.log("Patch Version response message to be sent to DMS  is  " + message + " response : " + response, 4);
        return this.sendPatchVersionResponse(response, message);
    }

    /**
     * Builds the PATCH_VERSION message with this server's build number and database name.
     * getSession uses it as a request and processPatchVersionRequest uses it as a reply.
     */
    public DataObject sendPatchVersionResponse(String response, String message) {
        Element root = null;
        Document doc = XmlParseUtil.createNewDocument();
        root = doc.createElement("Root");
        doc.appendChild(root);
        Element request = doc.createElement("Element");
        request.setAttribute("response", response);
        request.setAttribute("message", message);
        String buildNumber = NmsWrapperUtil.getBuildNumber();
        request.setAttribute("buildNumber", buildNumber);
        request.setAttribute("centralDBName", PureServerUtils.getDatabaseName());
        Properties ppmProps = SUMUtil.getInstance().getStoredPPMProps();
        // The PPM name, checksum and size are added only when a PPM is stored; otherwise the probe
        // gets none of the three.
        if (!ppmProps.isEmpty()) {
            request.setAttribute("ppmName", (String)ppmProps.get("PPM_NAME"));
            request.setAttribute("checkSUM", (String)ppmProps.get("CHECK_SUM"));
            request.setAttribute("ppmSize", (String)ppmProps.get("SIZE"));
        }
        root.appendChild(request);
        DataObject dataObject = DataObjectUtil.getDataObject(root);
        dataObject.setNotificationType(PATCH_VERSION);
        return dataObject;
    }

    /**
     * Publishes to this handler's own listeners (superclass publish) and then to the region's
     * session. If there is no session, the data is only logged as lost.
     */
    public void publish(DataObject dataObject, String regionID) {
        SPPNOCSession session = this.getSession(regionID);
        if (session != null) {
            this.publish(dataObject);
            session.publish(dataObject);
        } else {
            DistributedLogManager.DISTERR.fail("Data lost for Region " + regionID + " since no session is available.", null);
        }
    }

    /**
     * Null when the region has no session or none can be created.
     */
    public DataObject getStoredData(String regionID) {
        SPPNOCSession session = this.getSession(regionID);
        DataObject dataObject = null;
        if (session != null) {
            dataObject = session.getStoredData();
        }
        return dataObject;
    }

    /**
     * Returns the live table, so changes made by the caller affect this handler directly.
     */
    public Hashtable getCommTable() {
        return this.commTable;
    }

    /**
     * Shuts down every stored session, then the superclass listeners, and only then clears the
     * singleton. The table itself is left as it is, but a later getInstance starts with a new one.
     */
    public void shutDown() {
        Enumeration en = this.commTable.elements();
        while (en.hasMoreElements()) {
            ((SPPNOCSession)en.nextElement()).shutDown();
        }
        super.shutDown();
        handle = null;
    }

    /**
     * True when a RegionalServerInfo row has NAME equal to region. Any database error returns
     * false, which makes getSession report no session.
     */
    private synchronized boolean isRegionInDB(String region) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String query = "select NAME from RegionalServerInfo where NAME=?";
            Connection conn = ConnectionPool.getInstance().getConnection();
            stmt = conn.prepareStatement(query);
            stmt.setString(1, region);
            rs = stmt.executeQuery();
            return rs.next();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // Each close is in its own try, so a failure closing the ResultSet does not stop the
            // statement from being closed. Close errors are ignored.
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Returns 0 when there is no session, so a caller cannot tell a zero time difference from a
     * missing region.
     */
    public long getTimeDiff(String regionID) {
        SPPNOCSession session = this.getSession(regionID);
        if (session != null) {
            return session.getTimeDiff();
        }
        return 0L;
    }

    /**
     * The next getSession for this region creates a fresh session and sends the patch-version
     * request again, as long as the region is still in the database.
     */
    public void removeSession(String regionID) {
        this.commTable.remove(regionID);
    }

    /**
     * bufferSize is inherited from ListenerRegistration.
     */
    public int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * A null name or null details are ignored; a second call for the same probe replaces the
     * earlier map.
     */
    public void setProbeDetails(String probeName, HashMap probeDetails) {
        if (probeName == null || probeDetails == null) {
            return;
        }
        this.probeDetailsHash.put(probeName, probeDetails);
    }

    /**
     * Null when nothing has been stored for the probe.
     */
    public HashMap getProbeDetails(String probeName) {
        return (HashMap)this.probeDetailsHash.get(probeName);
    }

    /**
     * Sets isInstallation to "false" on the region's object and saves it. Any failure, a region
     * that is not found included, is printed and ignored.
     */
    private void updateRegistrationStatus(String region) {
        try {
            TopoAPI tapi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            RegionalServerInfo regionMO = (RegionalServerInfo) tapi.getByName(region);
            Properties p = new Properties();
            p.setProperty("isInstallation", "false");
            regionMO.setProperties(p);
            tapi.updateObject(regionMO, false, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
