/*
 * Registers, updates, looks up and removes remote probe servers, stored as topology objects of
 * type "Region", for a central server, through one shared handler. Registration in
 * addRegionalServer resolves the customer, allocates a start ID, adds the topology object, then
 * records failover rows and a status poll on a background thread. When NmsUtil.isMSPCentral is
 * set, it also writes a per-probe folder of configuration files and zips them. Removal goes
 * through deleteRegionalServer, which clears customer rows, keys, map symbols, configuration
 * directories and child network objects. The constructor registers the SQL behind the static
 * statement IDs, so methods using those IDs rely on getInstance having run first.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.store.UserStorageAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.security.authorization.Coding;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleRegistrationID;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeCacheHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.sum.pdm.SUMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.websocket.Session;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Handles all operations related with Regional Servers
 */ 
public class RegionalServerHandler {
    String ownerName = "NULL";

    /**
     * Statement IDs returned by NmsUtil.relapi for SQL registered in the constructor. They are
     * static but assigned only when the singleton is built, so they hold 0 until getInstance first
     * runs.
     */
    private static int prepareStmtForGetProbeURLByCustomer;
    private static int prepareStmtForGetProbeURL;
    private static int prepareStmtForDeletingCommunicationKey;
    private static int prepareStmtToGetCountOfProbe;
    private static int prepareStmtToDeleteProbeByServerMode;
    
    private static int prepareStmtToUpdateFailoverTable;
    private static int prepareStmtToUpdateCustomerInfo;
    /**
     * Cached topology API, filled lazily by updateRegionalServer, doAndNotifyMOChange and the
     * no-argument getRegionalServerInfo; addRegionalServer fetches its own local copy instead.
     */
    TopoAPI tapi = null;
    /**
     * Shared instance, created on the first getInstance call while the class lock of that
     * synchronized method is held.
     */
    static RegionalServerHandler singletonInstance = null;

    /**
     * Registers each reusable SQL string with NmsUtil.relapi and keeps the returned ID. Callers
     * later fetch a wrapper by ID and must hand it back with returnPreparedStatement.
     */
    private RegionalServerHandler () {
        // Selects the failover rows of the Region object whose siteid is the given customer ID.
        // The '=' subquery expects a single Region per site.
        String getProbeURLByCustomer = "select  * from FailOverDetails  where id=(select probeid from managedobject where type='Region' and siteid=?)";
        prepareStmtForGetProbeURLByCustomer = NmsUtil.relapi.getPreparedStatementID(getProbeURLByCustomer);
        // Ordering by SERVERMODE puts PRIMARY rows before STANDBY rows alphabetically, so
        // getProbeURL meets the primary first.
        String sqlStringForGetProbeURL = new String("select  * from FailOverDetails where ID=? order by SERVERMODE");
        prepareStmtForGetProbeURL = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetProbeURL);
        String sqlStringToDelteCommunicationKey = new String("Delete from CommunicationKeys where PROBEID=?");
        prepareStmtForDeletingCommunicationKey = NmsUtil.relapi.getPreparedStatementID(sqlStringToDelteCommunicationKey);
        // Counts the failover rows of the probe named by NAME, one per server mode.
        // deleteRegionalServer reads this count before deleting to decide whether the whole probe
        // goes.
        String query = "select count(*) from FailOverDetails where ID=(select MOID from ManagedObject where NAME=?)";
        prepareStmtToGetCountOfProbe = NmsUtil.relapi.getPreparedStatementID(query);
        // Deletes one failover row, picked by probe name and server mode.
        query = "delete from FailOverDetails where ID=(select MOID from ManagedObject where NAME=?) AND SERVERMODE=?";
        prepareStmtToDeleteProbeByServerMode = NmsUtil.relapi.getPreparedStatementID(query);
        // Parameter order is host, protocol, port, server mode, probe name. updateProbeNATSettings
        // fills it once for PRIMARY and once for STANDBY.
        query = "Update FailOverDetails set HOSTNAME=?,PROTOCOL =?,PORTNUMBER = ? where SERVERMODE = ? and ID=(SELECT MOID FROM ManagedObject WHERE NAME=?)";
        prepareStmtToUpdateFailoverTable = NmsUtil.relapi.getPreparedStatementID(query);
        
        // Updates the contact person and email of the customer whose ID is the SITEID of the named
        // probe object.
        query = "Update CustomerInfo set CONTACTPERSON=?,CONTACTEMAIL=? where CUSTOMERID =(SELECT SITEID FROM ManagedObject WHERE NAME=?)";
        prepareStmtToUpdateCustomerInfo = NmsUtil.relapi.getPreparedStatementID(query);
        
        // Only when the server role is 1 does construction also start the certificate download for
        // every known probe URL. That work runs on a separate executor, so getInstance does not
        // wait for it.
        if(NmsUtil.getServerRole() == 1) {
            downloadSSLCertificate();
        }
    }

    /**
     * Creates the handler on first use under the class lock. That first call runs all the
     * statement registration and, for role 1, the certificate download.
     */
    public static synchronized RegionalServerHandler getInstance () {
        if (singletonInstance == null) {
            singletonInstance = new RegionalServerHandler ();
        }
        return singletonInstance;
    }

    /**
     * Adds the Regional Server information when a DMS registers for the first time,
     * or updates the existing information on a warm start.
     * @param rsProp
     * @return info (registration details of the DMS along with its customer and failover details)
     * @exception Exception
     */
    public synchronized Properties addRegionalServer (Properties rsProp) throws Exception{
        // warmStart, regionID and regionTime are removed so they are not stored as object
        // properties. Each must be present, or calling toString on the null result throws
        // NullPointerException.
        boolean isMSPEdition = NmsUtil.isMSPCentral ;
        String warmStart = rsProp.remove("warmStart").toString();
        String name = rsProp.remove("regionID").toString();
        String timeDiff = null;
        String regionTime = rsProp.remove("regionTime").toString(); 
        // A probe that sends no serverMode is registered as PRIMARY.
        String serverMode = "PRIMARY";
        if(rsProp.get("serverMode") != null) {
            serverMode = rsProp.remove("serverMode").toString();
        }
        // Blocks, polling every 200 ms, until the topology API is available.
        TopoAPI api = (TopoAPI)getAPI("TopoAPI");
        ManagedObject regionMO = api.getByName(name);
        
        // Unlike warmStart, this flag stays in rsProp. When it is "true" and the object exists,
        // the update path is taken even on a cold start.
        String RegisteredInCentralNotInProbe = rsProp.getProperty("RegisteredInCentralNotInProbe");
        // Example: warmStart "true" with an existing object takes the update path, and so does
        // warmStart "false" with the flag "true". warmStart "false" without the flag falls through
        // to the checks below.
        if ((warmStart.equals("true") && regionMO != null) || (RegisteredInCentralNotInProbe != null && RegisteredInCentralNotInProbe.equals("true") && regionMO != null)) { //Update case
            RegionalServerInfo regionalObj = (RegionalServerInfo)regionMO;
            // isInstall is "true" only when the flag is exactly "true"; a missing or other value
            // gives "false".
            String isInstall = RegisteredInCentralNotInProbe != null ? (RegisteredInCentralNotInProbe.equals("true")?"true":"false"):"false";
            // NAT fields are kept only for an install-time update on a warm start. Otherwise they
            // are dropped, so they take no part in the change check below.
            if(!isInstall.equals("true") || warmStart.equals("false")){
                rsProp.remove("natName");
                rsProp.remove("natPort");
                rsProp.remove("natProtocol");
            }
            // In the MSP central edition, a re-registering unmanaged probe is marked managed in
            // memory. The change is written only if propComparisonForUpdate reports a difference.
            if(isMSPEdition && !regionMO.getManaged()){
                regionalObj.setManaged(true);
            }
            // The topology store is written only when one of the compared fields differs, which
            // avoids an update on every warm start.
            if (propComparisonForUpdate(rsProp,regionMO.getProperties())) {
                regionalObj.setProperties(rsProp);
                api.updateObject(regionalObj,true,false);
            }
            Properties returnProps = null;
            // MSP: the customer is looked up by CustomerID when sent, otherwise by name. Other
            // editions go through addCustomerInfo, which creates the customer if needed and strips
            // the customer keys from rsProp.
            if(isMSPEdition){
                if(rsProp.getProperty("CustomerID") != null){
                    long customerID = Long.parseLong(rsProp.getProperty("CustomerID"));
                    returnProps = CustomerHandler.getInstance().getCustomerInfo(customerID);
                }else{
                    returnProps = CustomerHandler.getInstance().getCustomerInfo(rsProp.getProperty("CustomerName"));
                }
            }else{
                returnProps = addCustomerInfo((String)rsProp.remove("CustomerName"),(String)rsProp.remove("Organisation"),(String)rsProp.remove("ContactPerson"),(String)rsProp.remove("ContactEmail"),name);
            }
            
            // A missing customer is logged, but the update still returns the object and failover
            // properties.
            if(returnProps == null) {
            	returnProps = new Properties();
            	DistributedLogManager.DISTERR.log("Error : unable to get customer details of probe : "+name,3);
            }
            
            // Object properties are merged after the customer data, and failover details after
            // both, so on a key clash the later source wins.
            returnProps.putAll(regionalObj.getProperties());
            addFailoverDetails(returnProps);
            return returnProps;
        }
        // A cold-start install for a name that already exists yields null and registers nothing.
        if ((warmStart.equals("false")) && (regionMO != null)) { // Installation after Cold start. But record already exists.
            return null;
        }
        
        else if ((warmStart.equals("true")) && (regionMO == null )) { // Warm start of a DMS unknown to the Central Server.
            // A warm start for a name the central server does not know is refused, so the probe
            // must re-initialise.
            throw new Exception (NmsUtil.GetString("This DMS may not be a registered one with the Central Server or would have been deleted from the Central Server.\nPlease reinitialize and start the DMS."));
        }       
        // regionTime is put back only for getTimeDiff, which removes it again and leaves timeDiff
        // in its place.
        rsProp.setProperty("name", name);
        rsProp.setProperty("regionTime", regionTime);
        timeDiff = getTimeDiff(rsProp);
        rsProp.setProperty("timeDiff",timeDiff);
       
        // Both checks run before anything is written, so a conflicting customer name or probe ID
        // stops registration with no side effects.
        if(!CustomerHandler.getInstance().isValidCustomer(rsProp.getProperty("CustomerName"))) {

            throw new Exception (NmsUtil.GetString("Unable to register with Central Server. Registered DMS ID is found in the Central Server with the given CustomerName. Please change the CustomerName in NOCServerDetails.xml"));
        }
        if(!CustomerHandler.getInstance().isValidRegion(name)) { 
            throw new Exception (NmsUtil.GetString("Unable to register with Central Server. Registered DMS ID/CustomerName is found in the Central Server with the given DMS ID. Please change the DMS ID in NOCServerDetails.xml"));
        }

        // MSP registrations must carry a numeric CustomerID; a missing value makes Long.parseLong
        // throw NumberFormatException.
        long customerID = -1;
        Properties customerInfo = null;
        if(isMSPEdition){
            customerID = Long.parseLong(rsProp.getProperty("CustomerID"));
            customerInfo = CustomerHandler.getInstance().getCustomerInfo(customerID);
        }else{
            // An empty or missing CustomerName makes addCustomerInfo return null, so the next line
            // throws and registration stops.
            customerInfo = addCustomerInfo((String)rsProp.remove("CustomerName"),(String)rsProp.remove("Organisation"),(String)rsProp.remove("ContactPerson"),(String)rsProp.remove("ContactEmail"),name);
            customerID = Long.parseLong((String)customerInfo.get("CustomerID"));
        }
            
        // add to regional table in central
        rsProp.remove("startID");
        // The new start ID also becomes the MOID and the probe ID, so all three are equal for a
        // freshly registered probe.
        long startID = getStartID();
        RegionalServerInfo regionalInfoObj = new RegionalServerInfo();
        regionalInfoObj.setMoID(startID);
        regionalInfoObj.setProbeID(startID);
        regionalInfoObj.setStartID(startID);
        regionalInfoObj.setSiteID(customerID);
        regionalInfoObj.setName(name);
        regionalInfoObj.setType("Region");
        regionalInfoObj.setProperties(rsProp);
        regionalInfoObj.setWebNMS(name);
        // Built-in status polling is disabled here; the probe's status poll is added separately by
        // addProbeDetails.
        regionalInfoObj.setPollInterval (NmsWrapperUtil.getProbeStatusUpdateInterval()); 
        regionalInfoObj.setTester("usertest");
        regionalInfoObj.setUClass("com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester");
        regionalInfoObj.setLastUpdateTime(System.currentTimeMillis ());
        regionalInfoObj.setStatusPollEnabled(false);
        
        // In the MSP central edition the probe starts unmanaged and flagged as awaiting a
        // response. Connected browser sessions are told it is "notInstalled".
        if (NmsUtil.isMSPCentral) {
            regionalInfoObj.setManaged(false);
            NmsUtil.setProbeWaitingResponse(name, true);
            String msg = "notInstalled";
            updateProbeState(customerID, name, msg);
        } 

        // The object must exist before the customer mapping, failover rows and poll are recorded
        // below, because those refer to its IDs and name.
        api.addObject(regionalInfoObj);

        addCustomerToRegionalServerMap(startID, customerID);
        DistributedLogManager.DISTOUT.log("Added a new DMS with name : "+name,1);
        // addProbeDetails works on its own thread, so the failover row and poll may not exist yet
        // when this method returns.
        addProbeDetails(regionalInfoObj, serverMode);
        // The reply to the probe combines the object properties, the customer record and the
        // central failover details.
        Properties info=regionalInfoObj.getProperties();
        info.putAll(customerInfo);
        addFailoverDetails(info);
         
        Map operationsMap = OpManagerServerUtil.auditOperations;
        if(isMSPEdition){
            final String file_Seperator = File.separator;
            // Records the start ID to name pair in the shared cache; deleteRegionalServer clears
            // it by name.
            OpmeeCacheHandler idToName=new OpmeeCacheHandler();
            idToName.put(startID, name);
            String customerId = rsProp.getProperty("CustomerID");
            // A folder under Customers named after the customer ID marks that branding files
            // exist. When it is found, they are added to the zip below.
            File file = new File(PureUtils.rootDir+file_Seperator+"Customers"+file_Seperator);
            if(!file.exists()) file.mkdirs();
            File[] fileList = file.listFiles();
            boolean idCheck = false;
            for(File f:fileList) {
                if(f.getName().equals(customerId)) {
                    idCheck = true;
                    break;
                }
            }
            // The per-probe folder holds the generated files packed into the key zip.
            String probeDir = PureUtils.rootDir + "probes";
            File probeLoc = new File(probeDir);
            if(!probeLoc.exists()) probeLoc.mkdir();
            String probeFilesDir = probeDir + File.separator +name;
            File probeFilesLoc = new File(probeFilesDir);
            if(!probeFilesLoc.exists()) {
                probeFilesLoc.mkdir();
            }

            // The four files listed below must be written before zipping. updateProxyDetails
            // leaves a ProxyServer.properties in place even without a proxy, empty in that case.
            updateNOCDetailsForProbe(name,probeFilesDir,customerInfo,startID);
            updateProxyDetails(probeFilesDir,rsProp);
            String authKey = ProbeAuthenticationHandler.getInstance().generateProbeAuthKey(name,false);
            updateProbeKey(probeFilesDir,authKey);
            // The archive is named <probe name>_Key.zip and sits in the same per-probe folder.
            String zipFile = probeFilesDir + File.separator+ name + "_Key.zip";
            List<String> srcFiles = new ArrayList<String>();
            srcFiles.add(probeFilesLoc + File.separator + "AuthenticationKey.properties");
            srcFiles.add(probeFilesLoc + File.separator + "ProxyServer.properties");
            srcFiles.add(probeFilesLoc + File.separator + "NOCServerDetails.xml");
            srcFiles.add(probeFilesLoc + File.separator + "NOCServerDetails.dtd");    
            
            // Branding files are packed only when the customer's folder was found above.
            if(idCheck) {
                srcFiles.add(PureUtils.rootDir + File.separator + "Customers" + File.separator + customerId + File.separator + "brandProps.properties");
                srcFiles.add(PureUtils.rootDir + File.separator + "Customers" + File.separator + customerId + File.separator + "opmanager_logo_report.gif");
            }
            FileOutputStream fos = null;
            FileInputStream fis = null;
            ZipOutputStream zos = null;
            try{    
                // Each file is copied in 1 KB chunks into its own entry, named by file name only,
                // so the archive is flat.
                byte[] buffer = new byte[1024];
                fos = new FileOutputStream(zipFile);
                zos = new ZipOutputStream(fos);
                for(int i=0;i<srcFiles.size();i++){
                    File srcFile = new File(srcFiles.get(i));
                    // A missing source file throws here. The catch prints it, and the archive
                    // keeps only the entries written before the failure.
                    fis = new FileInputStream(srcFile);
                    zos.putNextEntry(new ZipEntry(srcFile.getName()));

                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }

                    zos.closeEntry();
                    // Clearing fis after each file keeps the finally block from closing an already
                    // closed stream.
                    fis.close();
                    fis = null;
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }
            finally{
                try{
                    if(fis != null){
                        fis.close();
                    }
                    // Closing the zip stream first finishes the archive and closes the file stream
                    // under it; the later fos close then has nothing left to do.
                    if(zos != null){
                        zos.close();
                    }
                    if(fos != null){
                        fos.close();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }  
        }
        // Hiding the install message and writing the audit entry are best effort: a failure here
        // is printed and registration still succeeds.
        try {
            MessageProvider msgProvider = MessageProvider.getInstance();
            msgProvider.hideMessageForAction("CENTRAL_PROBEINSTALL");
            AuditUtil.getInstance().doAudit(operationsMap.get("opm.audit.probe.add") + "", MessageFormat.format(NmsUtil.GetString("opm.audit.probe.primary.add"), name), 3, "-1");
        } catch (Exception e) {
            e.printStackTrace();
        }
 
        // Only the new-registration path sets isFreshInstallation; the update path returns without
        // it.
        info.setProperty("isFreshInstallation","true");
        
        // The shared cache is rebuilt so it includes the probe added above.
        OpmeeHandler.getInstance().reInitializeCache();
        return info;
    }
     /**
      * Wraps the customer ID, probe name and status in an updateProbeStateInstantlyJS JSON message
      * and pushes it to each open push session. Errors are printed, not thrown.
      */
     public void updateProbeState(long customerID,String probeName,String message){
     try{
             Properties prop = new Properties();
             prop.put("CustomerID",""+customerID);
             prop.put("ProbeName",probeName);
             prop.put("probeStatus",message);
             JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(prop);
             JSONObject notifObj = new JSONObject();
             notifObj.put("updateProbeStateInstantlyJS", dataObj);
             for (Object session : PNSProvider.getAllSessions().values()) {
                 PNSProvider.sendToSession((Session)session, notifObj.toString()); 
             }
     }catch(Exception ex){ex.printStackTrace();}
    }
    /**
     * Merges the central failover details into info, replacing any keys with the same names.
     */
    private void addFailoverDetails(Properties info) {
        Properties p = FailOverUtil.getFailoverDetails();
        info.putAll(p);
    }
    
    /**
     * Runs in a new thread: inserts the ACTIVE failover row and a MANAGEDOBJECTID row, then adds
     * the status poll and stores the upgrade details.
     */
    private void addProbeDetails(final RegionalServerInfo region, final String serverMode) {
        Thread addThread = new Thread() {
            @Override
            public void run() {
                Long moID = new Long(region.getMoID());
                DataObject availDO = new WritableDataObject();
                try {
                    // Values are positional: NAT host, NAT protocol, NAT port, the fixed status
                    // 'ACTIVE', server mode and probe ID. The table's column order must match.
                    PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID("Insert into FailOverDetails values (?,?,?,'ACTIVE',?,?)"));
                    try {
                        PreparedStatement ps = psw.getPreparedStatement();
                        ps.setString(1, region.getNatName());
                        ps.setString(2, region.getNatProtocol());
                        ps.setLong(3, region.getNatPort());
                        ps.setString(4, serverMode);
                        ps.setLong(5, region.getProbeID());
                        NmsUtil.relapi.executeUpdate(ps);
                    } finally {
                        NmsUtil.relapi.returnPreparedStatement(psw);
                    }
                    
                    Row row = new Row("MANAGEDOBJECTID");
                    row.set("MOID", moID);
                    availDO.addRow(row);
                    DataAccess.add(availDO);
                }
                catch(DataAccessException dae) {
                    DistributedLogManager.DISTERR.fail("Unable to persist probe details for : " + region.getName(),dae);
                    return;
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                // The poll uses the probe name as agent and parent with this name and OID.
                // deleteProbePoller later builds its removal key from the same three parts.
                PollAPI pollAPI = (PollAPI)getAPI ("PollAPI");
                PolledData pd = new PolledData();
                pd.setAgent(region.getName());
                pd.setName("Probe Tester");
                pd.setOid("2.2.1.16");
                pd.setParentObj(region.getName());
                pd.setId(PollMgr.getNextPollId());
                pd.setTimeVal(System.currentTimeMillis());
                pd.setActive(true);
                pd.setProtocol("PROBE_SPOLL");
                try {
                    pollAPI.addPoll(pd);
                } catch (Exception e) {
                    DistributedLogManager.DISTERR.fail("Unable to add PD for probe : " + region.getName(),e);
                    e.printStackTrace();
                }
                // An upgrade-details failure is logged only; the object and poll stay in place.
                try{
                    SUMUtil.getInstance().storeUpgradeDetails(moID.longValue(), region.getName());
                }catch(Exception e) {
                    DistributedLogManager.DISTERR.fail("Exception while adding EEUpgradeDetails with region with moid"+moID,e);
                }
            }
        };
        addThread.start();
    }
    
    private void addCustomerToRegionalServerMap(long moID, long customerID){
        CustomerHandler.getInstance().addCustomerToRegionalServerMap(moID, customerID);
    }

    /**
     * Returns true at the first differing field. The first six fields count only when both sides
     * are set. NAT and location fields count when a new value is set, even if none is stored.
     * "managed" counts when a stored value exists and the new one is missing or different.
     */
    private boolean propComparisonForUpdate(Properties p1,Properties p2) {
        String value1 = null, value2 = null;
        value1 = p1.getProperty("writeInterval");
        value2 = p2.getProperty("writeInterval");
        // Example: new writeInterval "5" with none stored is skipped; "5" against stored "10"
        // returns true.
        if((value1 != null) && (value2 != null)) {
            if(!value1.equals(value2)) return true;
        }

        value1 = p1.getProperty("dnsName");
        value2 = p2.getProperty("dnsName");
        if((value1 != null) && (value2 != null)) {
            if(!value1.equals(value2)) return true;
        }

        value1 = p1.getProperty("readInterval");
        value2 = p2.getProperty("readInterval");
        if((value1 != null) && (value2 != null)) {
            if(!value1.equals(value2)) return true;
        }

        value1 = p1.getProperty("osName");
        value2 = p2.getProperty("osName");
        if((value1 != null) && (value2 != null)) {
            if(!value1.equals(value2)) return true;
        }       

        value1 = p1.getProperty("ipAddress");
        value2 = p2.getProperty("ipAddress");
        if((value1 != null) && (value2 != null)) {
            if(!value1.equals(value2)) return true;
        }

        value1 = p1.getProperty("timeZone");
        value2 = p2.getProperty("timeZone");
        if((value1 != null) && (value2 != null)) {
            if(!value1.equals(value2)) return true;
        }

        value1 = p1.getProperty("natName");
        value2 = p2.getProperty("natName");
        // Both branches reduce to value1 being set. Example: new natName "a" with none stored
        // compares "a" with null and returns true.
        if((value1 != null && value2 == null)
            || (value1 != null && value2 != null)) {
            if(!value1.equals(value2)) return true;
        }

        value1 = p1.getProperty("natPort");
        value2 = p2.getProperty("natPort");
        if((value1 != null && value2 == null)
            || (value1 != null && value2 != null)) {
            if(!value1.equals(value2)) return true;
        }

        value1 = p1.getProperty("natProtocol");
        value2 = p2.getProperty("natProtocol");
        if((value1 != null && value2 == null)
            || (value1 != null && value2 != null)) {
            if(!value1.equals(value2)) return true;
        }

        value1 = p1.getProperty("latitude");
        value2 = p2.getProperty("latitude");
        if((value1 != null && value2 == null)
            || (value1 != null && value2 != null)) {
            if(!value1.equals(value2)) return true;
        }
        
        value1 = p1.getProperty("longitude");
        value2 = p2.getProperty("longitude");
        if((value1 != null && value2 == null)
            || (value1 != null && value2 != null)) {
            if(!value1.equals(value2)) return true;
        }

        value1 = p1.getProperty("location");
        value2 = p2.getProperty("location");
        if((value1 != null && value2 == null)
            || (value1 != null && value2 != null)) {
            if(!value1.equals(value2)) return true;
        }

        value1 = p1.getProperty("managed");
        value2 = p2.getProperty("managed");
        // Example: new managed missing with stored "true" returns true; new "false" with none
        // stored returns false.
        if((value1 == null && value2 != null)
            || (value1 != null && value2 != null && !value1.equals(value2))) {
            return true;
        }

        return false;
    }

    /**
     * Returns null for a null or empty customer name. A new customer is created with the optional
     * fields given, and its generated ID is added as a string. An existing customer's stored info
     * is returned, and the passed contact details are not applied.
     */
    private Properties addCustomerInfo(String customer,String organ,String contact,String email,String region){
        if(customer == null || customer.equals("")) return null;
        Properties customerInfo = null;
        if(!CustomerHandler.getInstance().doesCustomerExist(customer)) {
            customerInfo = new Properties();
            customerInfo.put("CustomerName",customer);
            if(organ != null) customerInfo.put("Organisation",organ);
            if(contact != null) customerInfo.put("ContactPerson",contact);
            if(email != null) customerInfo.put("ContactEmail",email);
            long customerID = CustomerHandler.getInstance().addCustomer(customer, customerInfo);
            customerInfo.put("CustomerID",customerID+"");
        }else {
            customerInfo = CustomerHandler.getInstance().getCustomerInfo(customer);
        }
        return customerInfo;
    }

    /**
     * Polls NmsUtil.getAPI every 200 ms with no time limit. Interrupts are swallowed, so the loop
     * keeps waiting until the API appears.
     */
    private static Object getAPI (String clsName) {
        Object api = null;
        while ((api = NmsUtil.getAPI (clsName)) == null) {
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException ie) {
            }
        }
        return api;
    }

    /**
     * Takes the clock difference in whole minutes, truncated toward zero, and returns it in
     * milliseconds. Example: central 1,000,150,000 and probe 1,000,000,000 give 150,000 ms, so 2
     * minutes and "120000". A missing regionTime gives "0"; a non-numeric one throws
     * NumberFormatException.
     */
    private String getTimeDiff(Properties prop) {
        String timeDiff = null;
        long nocTime = System.currentTimeMillis();
        String rsTime = (String)prop.remove("regionTime");
        if (rsTime == null) {
            rsTime = String.valueOf(nocTime);
        }
        long rsTimeLg = Long.parseLong(rsTime);
        long diff = (nocTime - rsTimeLg) / (60 * 1000);

        timeDiff = String.valueOf(diff * 60 * 1000);
        return timeDiff;
    }

    /**
     * Returns the count of all the regional servers in ME OM solution
     * @return
     */
    public int getRegionalServerCount() {
        // Returns the row count of RegionalServerInfo, or 0 when the query fails.
        int count = 0;
        Statement stmt  = null;
        ResultSet rs = null;
        try{
            String query="select count(*) from RegionalServerInfo";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            
            if(rs.next()) {
                count = rs.getInt(1);
            }
            
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            try{
                if(rs != null){
                    rs.close();
                }
            }catch(Exception e){e.printStackTrace();}
            try{
                if(stmt != null){
                    stmt.close();
                }
            }catch(Exception e){e.printStackTrace();}
        }
        return count;
    }

    /**
     * Reads the row count before deleting the row for this mode. Example: PRIMARY and STANDBY rows
     * (count 2) with STANDBY passed remove only the standby row. A count of 1 removes the row and
     * then the whole probe, whichever mode was passed. The cache is cleared either way, and false
     * is returned only on an exception.
     */
    public boolean deleteRegionalServer(String regionID,String serverMode) {
        PreparedStatementWrapper selectWrapper = null;
        PreparedStatementWrapper deleteWrapper = null;
        ResultSet rs = null;
        try {
            selectWrapper = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetCountOfProbe);
            PreparedStatement stmtToGetRegionCount = selectWrapper.getPreparedStatement();
            stmtToGetRegionCount.setString(1,regionID);
            rs = stmtToGetRegionCount.executeQuery();
            if( rs.next()) {
                int count = rs.getInt(1);
                deleteWrapper = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToDeleteProbeByServerMode);
                PreparedStatement stmtToDeleteProbeByServerMode=deleteWrapper.getPreparedStatement();
                stmtToDeleteProbeByServerMode.setString(1, regionID);
                stmtToDeleteProbeByServerMode.setString(2,serverMode);  
                stmtToDeleteProbeByServerMode.execute();
                
                /* if there is only one  delete the  primary one and there by deleting the region */
                if(count == 1 ) {
                    deleteRegionalServer(regionID);
                }
            }
            OpmeeCacheHandler idToName=new OpmeeCacheHandler();
            idToName.clear(regionID);
            OpmeeHandler.getInstance().reInitializeCache();
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }finally{ try{if(rs != null){ rs.close();}
                        NmsUtil.relapi.returnPreparedStatement(selectWrapper);
                        NmsUtil.relapi.returnPreparedStatement(deleteWrapper);
                    }catch(Exception e){}
        }
        return true;
    }
    /**
     * Steps run in order, and any exception skips the rest, though the final log line still
     * prints. deleteCustomerInfo goes first because it reads probeID and siteID from the topology
     * object, and the object is fetched before it is deleted.
     */
    public void deleteRegionalServer(String regionID) {
        try {
            long probeId=-1;
            probeId = deleteCustomerInfo(regionID);
            ManagedObject regionMO = NmsWrapperUtil.getTopoAPI().getByName(regionID);
            DistributedLogManager.DISTOUT.log("The MOs of "+regionID+" has been deleted",3);
            deleteCustomerMapping(regionID);
            deleteProbeAPIKey(regionID); 
            ProbeAuthenticationHandler.getInstance().deleteRegion(regionID);
            SPPNOCHandler.getInstance().removeSession(regionID);
            deleteRegionalSymbol(regionID);
            deleteConfFiles(regionID);
            // Network object names are collected under probeID plus classname before deletion, so
            // their maps can be removed afterwards. Dropping classname widens the delete to every
            // object with that probeID. If deleteCustomerInfo failed, it returned 0 and the
            // criteria use probeID 0.
            Properties criteria = new Properties();
            criteria.put("probeID", String.valueOf(probeId));
            criteria.put("classname", "Network");
       
            Vector networkNames = NmsWrapperUtil.getTopoAPI().getObjectNamesWithProps(criteria, false);
            criteria.remove("classname");
            
            NmsWrapperUtil.getTopoAPI().deleteObjects(null, criteria);
            NmsWrapperUtil.getTopoAPI().deleteObject(regionMO, false, false);
            DistributedNocUtil.getInstance().updateProbeCache();
            deleteNetworkMaps(networkNames);
        }catch(Exception e){
            e.printStackTrace();
        }
        DistributedLogManager.DISTOUT.log(MessageFormat.format("DMS {0} has been removed.", new String[] {regionID}), 1);
    }
    /**
     * For each name, deletes the map "<name>.netmap" if it exists. A failure on one name is
     * printed and the loop moves on; a null list is ignored.
     */
    void deleteNetworkMaps(Vector networkNames){
        if(networkNames == null) return;
        MapAPI mapi = (MapAPI)NmsWrapperUtil.getAPI("MapAPI");
        int size = networkNames.size();
        for(int i=0;i<size;i++){
            String netMapName = (String) networkNames.elementAt(i)+".netmap";
            try{
                if(mapi.doesTheMapExist(netMapName)){
                    mapi.deleteMap(netMapName);
                    DistributedLogManager.DISTOUT.log("NetworkMaps were Deleted",3);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Removes the probe's configuration and communication state folders, plus the zip folder under
     * probes in the MSP edition.
     */
    private void deleteConfFiles(String region){
        String probeStr = FileConstants.CONF_DIR + "probe"+File.separator+region;
        String stateDirStr = FileConstants.STATE_DIR + "communication" + File.separator + region;
        if(NmsUtil.isMSPEdition){
            String probeZip = PureUtils.rootDir + "probes" + File.separator + region;
            deleteDirectory(probeZip);
        }
        deleteDirectory(probeStr);
        deleteDirectory(stateDirStr);
        DistributedLogManager.DISTOUT.log("The configuration files for "+region+" were deleted",3);
    }
    /**
     * Empties subdirectories depth-first, then deletes each entry and finally the directory
     * itself. A missing path is ignored, and delete results are not checked, so an undeletable
     * file leaves its parents in place.
     */
    private void deleteDirectory(String path){
        File delDirec = new File(path);
        if(delDirec.exists()){
            String[] listOfFiles = delDirec.list();
            if(listOfFiles != null){
                int length = listOfFiles.length;
                for(int i=0;i<length;i++){
                    String innerFilePath = path + File.separator+listOfFiles[i];
                    File innerFile = new File(innerFilePath);
                    if(innerFile.isDirectory()){
                        deleteDirectory(innerFilePath);
                    }
                    innerFile.delete();
                }
            }
            delDirec.delete();
        }
    }

    /**
     * Deletes the CommunicationKeys rows whose PROBEID equals the probe name, then reloads the
     * probe key cache. An exception leaves deletedRows at 0, so the log reports the key as not
     * deleted.
     */
    private void deleteProbeAPIKey(String regionID) {
        PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForDeletingCommunicationKey);
        int deletedRows = 0;
        try {
            PreparedStatement prepareStmtToDeleteCommunicationKey = psw.getPreparedStatement();
            prepareStmtToDeleteCommunicationKey.setString(1,regionID);
            deletedRows = NmsUtil.relapi.executeUpdate(prepareStmtToDeleteCommunicationKey);
            UserCacheUtil.getInstance();
            UserCacheUtil.loadProbeKeyCache();
        }catch(Exception e) {
            e.printStackTrace();
        }finally{
            NmsUtil.relapi.returnPreparedStatement(psw);
            if(deletedRows == 0){
                DistributedLogManager.DISTOUT.log("The Central Server probe apikey for " + regionID +" was not deleted",3);
            }else{
                DistributedLogManager.DISTOUT.log("The Central Server probe apikey for " + regionID +" was deleted",3);
            }
        }
    }

    /**
     * The stored mapping is keyed by customer name, a tab and the probe ID. Nothing happens when
     * the probe has no customer.
     */
    private void deleteCustomerMapping(String regionID) {
        String customerName = CustomerHandler.getInstance().getCustomerForRegion(regionID);
        if(customerName == null) {
            return;
        }
        try {
            UserStorageAPI userdb = NmsWrapperUtil.getUserStorageAPI();
            Object cusObj = userdb.getObject(customerName + '\t' + regionID, "CustomerToRegionalServerMap");
            if (cusObj != null) {
                userdb.deleteObject(cusObj, customerName + '\t' + regionID);
                DistributedLogManager.DISTOUT.log("The user details of "+regionID+" deleted",3);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the probe's symbol from its customer's "<customer>_Regional_Map.netmap", if that map
     * exists.
     */
    private void deleteRegionalSymbol(String region) {
        String customer = CustomerHandler.getInstance().getCustomerForRegion(region);
        if(customer == null)
            return;     
        MapAPI mapAPI = (MapAPI)NmsWrapperUtil.getAPI("MapAPI");
        try {  
            String mapkey = customer + "_Regional_Map.netmap";
            if (mapAPI.doesTheMapExist(mapkey)) {
                mapAPI.deleteSymbol(mapkey,region);
                DistributedLogManager.DISTOUT.log("The Map details for "+region+" were deleted",3);
            }
        }catch(Exception e ) {
            DistributedLogManager.DISTOUT.log("The Map details for "+region+" were not deleted",3);
            e.printStackTrace();
        }


    }

    /**
     * Derives the next start ID from the current maximum. Example: none, NULL or 0 gives
     * 10000000001 plus the batch start ID; 1 gives 20000000001; 10000000001 also gives
     * 20000000001; otherwise the maximum plus 10000000000. A failed query leaves 0.
     */
    private long getStartID() {
        String query="select max(STARTID) from RegionalServerInfo";
        long genId = 0;
        Statement stmt  = null;
        ResultSet rs = null;
        long centralBatchId = 0;
        try{
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            // JDBC getLong returns 0 for SQL NULL, so an empty table takes the first-entry branch.
            if(rs.next()  && (genId = rs.getLong(1)) != 0L) {
                if(genId == 1) {
                    genId =genId + 10000000000L;
                }
                genId =genId + 10000000000L;
            }
            else {
                // First entry in Regional table
                genId = 10000000001L;
                centralBatchId = getCentralBatchID();
                genId = genId + centralBatchId;
                
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            try{
                if(rs != null){
                    rs.close();
                }
            }catch(Exception e){e.printStackTrace();}
            try{
                if(stmt != null){
                    stmt.close();
                }
            }catch(Exception e){e.printStackTrace();}
        }
        return genId;
    }
    
    /**
     * Returns STARTID from the first BatchStartID row, or 0 when there is no row or the query
     * fails.
     */
    private long getCentralBatchID(){
        String query="select STARTID from BatchStartID";
        long startId = 0;
        Statement stmt  = null;
        ResultSet rs = null;
        try{
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            if(rs.next()){
                startId = rs.getLong(1);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            try{
                if(rs != null){
                    rs.close();
                }
                if(stmt != null){
                    stmt.close();
                }
            }catch(Exception e){e.printStackTrace();}
        }
        return startId;
    }

    /**
     * Returns the probe's FRESHINST value, or null when the name is unknown or the query fails.
     */
    public String getRegistrationStatus(String probe) {
        String query="select FRESHINST from RegionalServerInfo where NAME = ?";
        PreparedStatement stmt  = null;
        ResultSet rs = null;
        String resultStr = null;
        try{
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt.setString(1, probe);
            rs = stmt.executeQuery();
            if(rs.next()) {
                resultStr = rs.getString(1);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
           try{
                if(rs != null){
                    rs.close();
                }
            }catch(Exception e){e.printStackTrace();}
            try{
                if(stmt != null){
                    stmt.close();
                }
            }catch(Exception e){e.printStackTrace();}
        }
        return resultStr;
    }

    /**
     * Sets FRESHINST to 'false' for the named probe, which later getRegistrationStatus calls read.
     * Errors are printed only.
     */
    public void updateRegistrationStatus(String Probe) {
        try{
            String query ="update RegionalServerInfo set FRESHINST = 'false' where NAME = ?" ;
            java.sql.PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, Probe);
            ps.executeUpdate();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public String getProbeURLbyCustomerID(long customerID)
    {
    	PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetProbeURLByCustomer);
    	
    	ResultSet rs = null;
    	try{
    		// This local shadows the static ID field of the same name; the ID was already used to
    		// fetch the wrapper.
    		PreparedStatement prepareStmtForGetProbeURLByCustomer = psw.getPreparedStatement();
    		prepareStmtForGetProbeURLByCustomer.setLong(1,customerID);
    		rs = NmsUtil.relapi.executeQuery(prepareStmtForGetProbeURLByCustomer);
    		Map<String, String> probeNatDetails = new LinkedHashMap<String, String>();
    		while(rs.next()) 
    		{
    			if ("ACTIVE".equals(rs.getString("STATUS"))) {
    				return rs.getString("PROTOCOL") + "://" + rs.getString("HOSTNAME") + ":" + rs.getString("PORTNUMBER");
    			}
    			else 
    			{
    				// Keyed by server mode, so if one mode has several inactive rows the last one
    				// read wins.
    				probeNatDetails.put(rs.getString("SERVERMODE"), rs.getString("PROTOCOL") + "://" + rs.getString("HOSTNAME") + ":" + rs.getString("PORTNUMBER"));
    			}
    		}
    		
    		if (probeNatDetails.size() > 0) {
    			return probeNatDetails.get("PRIMARY");
    		}
    	}
    	
    	catch(Exception e)
    	{
    		e.printStackTrace();
        }
        finally
        {
        		if(rs != null) {
        			try {
        					rs.close();
        			}
        			catch (SQLException e) {
        				e.printStackTrace();
        			}
        		}
        		NmsUtil.relapi.returnPreparedStatement(psw);
        }
    	return null;
    }
    /**
     * Same selection as getProbeURLbyCustomerID, but by probe ID. Rows arrive ordered by
     * SERVERMODE, and the first ACTIVE one wins.
     */
    public String getProbeURL(long probeId)
    {
    	PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetProbeURL);
        ResultSet rs = null;
        
        try{
            PreparedStatement prepareStmtForGetProbeURL = psw.getPreparedStatement();
            prepareStmtForGetProbeURL.setLong(1,probeId);
            rs = NmsUtil.relapi.executeQuery(prepareStmtForGetProbeURL);
            Map<String, String> probeNatDetails = new LinkedHashMap<String, String>();
            while(rs.next()) {
            	
            	if ("ACTIVE".equals(rs.getString("STATUS"))) {
            		return rs.getString("PROTOCOL") + "://" + rs.getString("HOSTNAME") + ":" + rs.getString("PORTNUMBER");
            	}
            	else {
            		probeNatDetails.put(rs.getString("SERVERMODE"), rs.getString("PROTOCOL") + "://" + rs.getString("HOSTNAME") + ":" + rs.getString("PORTNUMBER"));
            	}
            }
            
            if (probeNatDetails.size() > 0) {
            	return probeNatDetails.get("PRIMARY");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        	if(rs != null) {
        		try {
        			rs.close();
        		}
        		catch (SQLException e) {
        			e.printStackTrace();
        		}
        	}
        	NmsUtil.relapi.returnPreparedStatement(psw);
        }
        return null;
    }
    

    /***
     * Updates the Moproperties in the Topo DB
     * @param rsProp
     * @return
     * @throws Exception
     */
    public synchronized Properties updateRegionalServer (Properties rsProp) throws Exception {
        // The "name" key is removed and must be present. The current display name is copied into
        // the new properties so setProperties keeps it. Returns the object's properties even when
        // nothing changed, and null for an unknown name.
        String name = rsProp.remove("name").toString();
        if (tapi == null) {
            tapi = (TopoAPI)getAPI("TopoAPI");
        }
        ManagedObject regionMO = tapi.getByName(name);
        if (regionMO != null) { 
            RegionalServerInfo regionalObj = (RegionalServerInfo)regionMO;
            regionalObj.setName(name);
            regionalObj.setType("Region");
            regionalObj.setWebNMS (name);

            if (propComparisonForUpdate(rsProp,regionMO.getProperties())) {
                rsProp.setProperty("displayName",regionMO.getDisplayName());
                regionalObj.setProperties(rsProp);
                tapi.updateObject(regionalObj,false,false);
            }
            return regionalObj.getProperties();
        }
        return null;
    }

    /**
     * The MSP edition only rewrites the proxy file and the probe zip for the probe's customer.
     * Other editions update the PRIMARY and STANDBY failover rows, trust each new URL's
     * certificate, push the display name, update the customer contact and, for PRIMARY, the object
     * properties. Any exception returns false.
     */
    public synchronized boolean updateProbeNATSettings(Properties probeNatProps){
        PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateFailoverTable);
        try{
            boolean isMSPEdition = NmsUtil.isMSPEdition ;
            if(isMSPEdition){
                // "-2" stays when no mapping row is found. With several rows, the last customer ID
                // read wins.
                String customerID = "-2";
                String q = "select CUSTOMERID from customertoregionalservermap crs inner join regionalserverinfo rsi on rsi.STARTID=crs.REGIONALSERVERID and rsi.NAME=?";
                PreparedStatementWrapper psw1 = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(q));
                ResultSet rs = null;
                try{
                    PreparedStatement prepareStmt = psw1.getPreparedStatement();
                    prepareStmt.setString(1, probeNatProps.getProperty("probeName"));
                    rs = NmsUtil.relapi.executeQuery(prepareStmt);
                    while (rs.next()){
                        customerID = rs.getLong(1)+"";
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
                finally{
                    if(rs != null){
                        try{
                        rs.close();
                        }catch(Exception e){}
                    }
                    NmsUtil.relapi.returnPreparedStatement(psw1);
                }
                String probeFilesDir = PureUtils.rootDir + File.separator + "probes" + File.separator+probeNatProps.getProperty("probeName");
                updateProxyDetails(probeFilesDir,probeNatProps);
                CustomerHandler.getInstance().updateZipfileForProbe(probeFilesDir,probeNatProps.getProperty("probeName"),customerID);
                // In server role 2 the proxy file in the local configuration directory is
                // rewritten as well.
                if(NmsUtil.getServerRole() == 2) {
                    probeFilesDir = FileConstants.CONF_DIR;
                    updateProxyDetails(probeFilesDir,probeNatProps);
                }
            }else{      
                if(probeNatProps.containsKey("natName")){   
                    PreparedStatement prepareStmtToUpdateFailoverTable = psw.getPreparedStatement();
                    prepareStmtToUpdateFailoverTable.setString(1,probeNatProps.getProperty("natName"));
                    prepareStmtToUpdateFailoverTable.setString(2, probeNatProps.getProperty("natProtocol"));
                    // natPort must be numeric when natName is present, or parsing throws and the
                    // method returns false.
                    prepareStmtToUpdateFailoverTable.setLong(3,Long.parseLong(probeNatProps.getProperty("natPort")));
                    prepareStmtToUpdateFailoverTable.setString(4,"PRIMARY");
                    prepareStmtToUpdateFailoverTable.setString(5,probeNatProps.getProperty("name"));
                    NmsUtil.relapi.executeUpdate(prepareStmtToUpdateFailoverTable);
                    String url=probeNatProps.getProperty("natProtocol")+"://"+probeNatProps.getProperty("natName")+":"+probeNatProps.getProperty("natPort");
                    downloadSSLCertificate(url);
                }
                if(probeNatProps.containsKey("failoverNatName")){
                    // The standby keys are removed so they do not reach updateRegionalServer. The
                    // standby row reuses the primary natProtocol, and failoverNatPort must be
                    // numeric.
                    String standbyServer = (String)probeNatProps.remove("failoverNatName");
                    long standbyPort = Long.parseLong((String)probeNatProps.remove("failoverNatPort"));
                    PreparedStatement prepareStmtToUpdateFailover = psw.getPreparedStatement();
                    prepareStmtToUpdateFailover.setString(1,standbyServer);
                    prepareStmtToUpdateFailover.setString(2, probeNatProps.getProperty("natProtocol"));
                    prepareStmtToUpdateFailover.setLong(3,standbyPort);
                    prepareStmtToUpdateFailover.setString(4,"STANDBY");
                    prepareStmtToUpdateFailover.setString(5,probeNatProps.getProperty("name"));
                    NmsUtil.relapi.executeUpdate(prepareStmtToUpdateFailover);
                    String url=probeNatProps.getProperty("natProtocol")+"://"+standbyServer+":"+standbyPort;
                    downloadSSLCertificate(url);
                }
                // doAndNotifyMOChange needs displayName and name in the properties.
                doAndNotifyMOChange(probeNatProps);
                // The first wrapper is returned before the customer-info wrapper is fetched, and
                // the finally block returns whichever one psw holds at that point.
                NmsUtil.relapi.returnPreparedStatement(psw);
                psw = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateCustomerInfo);
                PreparedStatement prepareStmtToUpdateCustomterInfo = psw.getPreparedStatement();
                prepareStmtToUpdateCustomterInfo.setString(1,probeNatProps.getProperty("contactPerson"));
                prepareStmtToUpdateCustomterInfo.setString(2,probeNatProps.getProperty("contactEmail"));
                prepareStmtToUpdateCustomterInfo.setString(3,probeNatProps.getProperty("name"));
                NmsUtil.relapi.executeUpdate(prepareStmtToUpdateCustomterInfo);  
                if("PRIMARY".equals(probeNatProps.getProperty("serverMode"))){ // updating display name, and details should be updated only when primary is given.
                    // The contact keys are stripped so they are not stored as object properties.
                    probeNatProps.remove("contactEmail");
                    probeNatProps.remove("contactPerson");
                    updateRegionalServer(probeNatProps);
                }
            }
            OpmeeHandler.getInstance().reInitializeCache();
        }catch(Exception e){
            DistributedLogManager.DISTERR.fail("Exception while updating ProbeNAT settings : "+probeNatProps,e);
            e.printStackTrace();
            return false;
        }finally{
            NmsUtil.relapi.returnPreparedStatement(psw);
        }
        return true;
    }
    /**
     * displayName must be present, or equals throws NullPointerException. The display name is
     * written only when it differs. In server role 1 the full property set goes to the probe as a
     * modifyMO message, and a send failure is logged without being thrown.
     */
    public void doAndNotifyMOChange(Properties probeDetails) throws Exception {
        String displayName = probeDetails.getProperty("displayName");
        String probeName = probeDetails.getProperty("name");
        if (tapi == null) {
            tapi = (TopoAPI)getAPI("TopoAPI");
        }
        ManagedObject regionMO = tapi.getByName(probeName);
        if(!displayName.equals(regionMO.getDisplayName())){
            regionMO.setDisplayName(displayName);
            tapi.updateObject(regionMO,false);
        }
        if(NmsUtil.getServerRole() == 1){
            com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = DataObjectUtil.getDataObject(probeDetails);
            try {
                GetModuleListener.getInstance().sendData ("modifyMO", sendDo, ModuleRegistrationID.MO_UPDATE, probeName, 0);
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Unable to notify MO update to Probe : "+e.getMessage(),e);
            }
        }
    }

    /**
     * Returns the Map of Regional Servers which are available in the ME OM Solution
     * @return
     */
    public Hashtable getRegionalServerInfo() {
        // Maps each Region object's name to its properties. An error is printed and yields
        // whatever was collected so far, possibly empty.
        Hashtable toReturn = new Hashtable();
        try {
            if (tapi == null) {
                tapi = (TopoAPI)getAPI("TopoAPI");
            }
            Properties criteria = new Properties();
            criteria.put("type", "Region");
            Vector allrsInfo = tapi.getObjects("RegionalServerInfo", criteria);
            RegionalServerInfo rsInfo;
            int size = allrsInfo.size();
            for (int i = 0; i < size; i++) {
                rsInfo = (RegionalServerInfo)allrsInfo.elementAt(i);
                toReturn.put(rsInfo.getName(), rsInfo.getProperties());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }
    

    
    /**
     * Joins the probe's NAT settings row for this mode with its Region object and maps the first
     * match into name and NAT fields. A non-numeric probeID, no match or an error gives empty
     * Properties, never null.
     */
    public Properties getRegionalServerInfo(String probeID,String serverMode) {
    	ResultSet rs=null;
		try{
			String query="select mo.NAME, mo.STATUS , probe.ID , probe.PROBENATNAME ,probe.PROBENATPORT  ,probe.PROBENATPROTOCOL ,probe.SERVERMODE , probe.STATUS  as pstatus, probe.PROBEID from "
						 +" ProbeNATSettings probe INNER JOIN "
						 +" ManagedObject mo   ON probe.PROBEID=? AND mo.TYPE='Region' AND  probe.PROBEID=mo.PROBEID AND probe.SERVERMODE=?";
			PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setLong(1, Long.parseLong(probeID));
			ps.setString(2, serverMode);
			rs= NmsUtil.relapi.executeQuery(ps);
			if(rs.next()){
		    		Properties probeDetails=new Properties();
		    		String probeName=rs.getString("NAME");
		    		probeDetails.put("name",probeName);
		    		probeDetails.put("probeName",probeName);
		    		probeDetails.put("natName",rs.getString("PROBENATNAME"));
		    		probeDetails.put("natPort",rs.getString("PROBENATPORT"));
		    		probeDetails.put("natProtocol",rs.getString("PROBENATPROTOCOL"));
		    		probeDetails.put("serverMode",rs.getString("SERVERMODE"));
		    		probeDetails.put("serverStatus",rs.getString("pstatus"));
		    		probeDetails.put("probeID",rs.getString("PROBEID"));
					return probeDetails;
		    }
	    }catch(Exception ex){
		ex.printStackTrace();
	    }
	    finally{
	    	try{
                if(rs != null){
                    rs.close();
                }
	    		}catch(Exception e){}
	    }
    	return new Properties();
    }

    
    

    /**
     * Gets the Properties of the Regional Server with the ID rsName
     * @param rsName (name of the Regional Server)
     * @return Properties of the Regional Server
     */
    public Properties getRegionalServerInfo(String rsName) {
        // Builds the whole table and picks one entry, so the result is null when the name is
        // unknown.
        Hashtable allrsProps = getRegionalServerInfo();
        return (Properties)allrsProps.get(rsName);
    }

    /**
     * Reads probeID and siteID from the probe's properties. An unknown probe throws, which is
     * printed, and 0 is returned. Outside MSP central the customer rows are deleted by site ID;
     * the log lines print in every edition.
     */
    private long deleteCustomerInfo(String probeName) {
        long probeId = 0l;
        try{
            Properties probeProperties=getRegionalServerInfo(probeName);
            probeId = Long.parseLong(probeProperties.getProperty("probeID"));
            long siteId = Long.parseLong(probeProperties.getProperty("siteID"));
            Vector v = new Vector();
            v.add(String.valueOf(siteId));
            // The site ID is passed as a map name, so this deletes "<siteID>.netmap" if it exists.
            deleteNetworkMaps(v);
            if(!NmsUtil.isMSPCentral){
                deleteCustomerDetails("CustomerInfo",siteId);
            }
            DistributedLogManager.DISTOUT.log("The user details of "+probeName+" were deleted",3);
            if(!NmsUtil.isMSPCentral){
                deleteCustomerDetails("CustomerToRegionalServerMap", siteId);
            }
            DistributedLogManager.DISTOUT.log("The regional user mapping "+probeName+" were deleted",3);
            deleteProbePoller(probeName);
        }catch(Exception ex){
            ex.printStackTrace();
            System.err.println("Unable To delete SiteMap/SiteInfo/ProbePoller Associated with Region : "+probeName);
        }
        return probeId;
    }

    private void deleteCustomerDetails(String tableName, long siteId){
        // Deletes the rows of the given table selected by this CUSTOMERID criteria. A failure is
        // printed and not thrown.
        Criteria condition = new Criteria(new Column(tableName, "CUSTOMERID"), siteId, 0);
        try{
            DataAccess.delete(condition);
        }catch(Exception e){
            System.err.println("Unable to Delete SiteInfo from "+tableName);
            e.printStackTrace();
        }
    }
    private void deleteProbePoller(String probeName){
        PollAPI pollAPI = (PollAPI)getAPI("PollAPI");
        // The key joins the poll name, the lowercased probe name and the OID with tabs, the same
        // parts addProbeDetails used when adding the poll.
        String pollKey  = "Probe Tester" + '\t' + probeName.toLowerCase()+ '\t' + "2.2.1.16";
        try{
            pollAPI.removePoll(pollKey);
            DistributedLogManager.DISTOUT.log("ProbePoller for "+probeName+" has been deleted ",3);
        }catch(Exception e){
            System.err.println("Unable to Delete ProbePoller for "+probeName);
            e.printStackTrace();
        }
    }

    /**
     * Takes the central address from the first NATSettings row. Without one it uses the local host
     * name and the HTTPS port when set, else the HTTP port. Copies the central XML and DTD into
     * the probe folder, then re-parses the central source and saves the edited result over the
     * copy.
     */
    public void updateNOCDetailsForProbe(String probeName,String probeFilesLoc,Properties customerDetails,long startID){
        try{
            DataObject obj = DataAccess.get("NATSettings",(Row)null);
            String centralServer = null ;
            String port = null ;
            String protocol = "http" ;
            if(!obj.isEmpty()){
                Row r = obj.getFirstRow("NATSettings");
                centralServer = (String)r.get("NATNAME");
                port = String.valueOf ( (Integer) r.get ( "NATPORT" ) );
                protocol = (String)r.get("NATPROTOCOL");
            }else{
                centralServer = InetAddress.getLocalHost().getHostName();
                HashMap portMap =NmsUtil.getWebServerPortDetails();
                port = portMap.get("HTTPS_PORT") != null ?  (String)portMap.get("HTTPS_PORT") : (String)portMap.get("HTTP_PORT");
                protocol = portMap.get("HTTPS_PORT") != null ? "https" : "http";
            }
            String Organisation = customerDetails.getProperty("Organisation") != null ? customerDetails.getProperty("Organisation"):"ExampleOrg";
            Path srcPath = Paths.get(FileConstants.NOCSERVERDETAILS_XML);
            Path srcDTDPath = Paths.get(FileConstants.CONF_DIR+"NOCServerDetails.dtd");
            Path destPath = Paths.get(probeFilesLoc + File.separator+"NOCServerDetails.xml");
            Path destDTDPath = Paths.get(probeFilesLoc + File.separator+"NOCServerDetails.dtd");
            
            Files.copy(srcPath,destPath, StandardCopyOption.REPLACE_EXISTING);
            Files.copy(srcDTDPath,destDTDPath,StandardCopyOption.REPLACE_EXISTING);
            try {
                int len;
                // The central source is parsed, not the copy. A missing attribute throws before
                // saveDocument, which leaves the unedited copy in the probe folder.
                Element root = XmlParseUtil.getXmlDocument(srcPath.toFile(), true);
                NodeList commNode = root.getElementsByTagName("Details");
                len = commNode.getLength();
                for (int i = 0; i < len; i++) {
                    Node n = commNode.item(i);
                    NamedNodeMap nnm = n.getAttributes();
                    Node central = nnm.getNamedItem("NOCServerName");
                    Node portStr = nnm.getNamedItem("NOCServerPort");
                    Node probe = nnm.getNamedItem("DMSID");
                    central.setNodeValue(centralServer);
                    portStr.setNodeValue(port);
                    probe.setNodeValue(probeName);
                }
                NodeList commNode1 = root.getElementsByTagName("CustomerDetails");
                len = commNode1.getLength();
                for (int i = 0; i < len; i++) {
                    Node n = commNode1.item(i);
                    NamedNodeMap nnm = n.getAttributes();
                    Node site = nnm.getNamedItem("CustomerName");
                    Node organisation = nnm.getNamedItem("Organisation");
                    Node contact = nnm.getNamedItem("ContactPerson");
                    Node email = nnm.getNamedItem("ContactEmail");
                    site.setNodeValue(customerDetails.getProperty("CustomerName"));
                    organisation.setNodeValue(Organisation);
                    // Organisation falls back to "ExampleOrg" and ContactPerson to the customer
                    // name; each CustomerDetails element also gets the probe's startID.
                    String ContactPerson = customerDetails.getProperty("ContactPerson") != null ? customerDetails.getProperty("ContactPerson") : customerDetails.getProperty("CustomerName") ;
                    contact.setNodeValue(ContactPerson);
                    email.setNodeValue(customerDetails.getProperty("ContactEmail"));
                    ((Element)n).setAttribute("startID", String.valueOf(startID));
                }
                XmlParseUtil.saveDocument(root, destPath.toFile(), "UTF-8", "NOCServerDetails.dtd");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With proxyHost set, writes host, port, username, converted password and no-proxy list.
     * Without it, deletes the file. Either way an (empty, if needed) ProxyServer.properties is
     * left in place for the zip.
     */
    public void updateProxyDetails(String probeFilesLoc,Properties rsProp){
        FileOutputStream fos = null;
        try{
            File proxyProp = new File(probeFilesLoc+File.separator+"ProxyServer.properties");

            if( rsProp.getProperty("proxyHost") != null){
                Properties p = new Properties();
                p.setProperty("host",rsProp.getProperty("proxyHost"));
                // proxyPort must be present whenever proxyHost is, because Properties rejects a
                // null value; the exception is printed and no file is written.
                p.setProperty("port",rsProp.getProperty("proxyPort"));

                String username = "";
                String encryptedPassword = "";
                String noproxyhostlist = "";
                if(rsProp.getProperty("proxyUserName") !=null){
                    username = rsProp.getProperty("proxyUserName");
                }
                if(rsProp.getProperty("proxyPassword") !=null){
                    // The password is stored after conversion by Coding.convertToNewBase, not as
                    // given.
                    encryptedPassword=Coding.convertToNewBase(rsProp.getProperty("proxyPassword"));
                }
                if(rsProp.getProperty("noproxyhostlist") !=null){
                    noproxyhostlist = rsProp.getProperty("noproxyhostlist");
                }
                p.setProperty("username",username);
                p.setProperty("password",encryptedPassword);
                p.setProperty("noproxyhostlist",noproxyhostlist);
                fos = new FileOutputStream(proxyProp);
                p.store(fos,"Proxy Server Settings");
            }else{
                proxyProp.delete();
            }
            if(!proxyProp.exists()){
                proxyProp.createNewFile();
            }
        }catch(Exception e){e.printStackTrace();}
        finally{
            try{
            if(fos != null){
                    fos.close();
            }

        }catch(Exception e){e.printStackTrace();}
        }
    }

    /**
     * Writes the auth key as the single AuthenticationKey entry. A null key throws before the file
     * is opened, so no file is created.
     */
    private void updateProbeKey(String probeFilesLoc, String authKey){
        FileOutputStream fos = null;
        try{
            Properties p = new Properties();
            p.setProperty("AuthenticationKey",authKey);
            fos = new FileOutputStream(probeFilesLoc + File.separator+"AuthenticationKey.properties");
            p.store(fos,"");
        }catch(Exception e){e.printStackTrace();}
        finally{
            try{
            if(fos != null){
                    fos.close();
            }

        }catch(Exception e){e.printStackTrace();}
        }
    }
    private void downloadSSLCertificate(){
        ScheduledThreadPoolExecutor downloadCert = new ScheduledThreadPoolExecutor(1);
        downloadCert.submit(() -> {
            ResultSet rs=null;
            try {
                String url = "";
                String query = "Select *  from FailOverDetails where ID in (Select PROBEID from ManagedObject where TYPE='Region')";
                rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
                while (rs.next()) {
                    url = rs.getString("PROTOCOL") + "://" + rs.getString("HOSTNAME") + ":" + rs.getString("PORTNUMBER");
                    downloadSSLCertificate(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Asks the certificate manager to trust the certificate served at the URL; a failure is logged
     * and not thrown.
     */
    private void downloadSSLCertificate(String probeURL){
        try {
            OPMCertificateManager.getInstance().trustCertificateFromURL(probeURL,true);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Exception while fetching certificate for URL :: "+probeURL,e);
        }
    }
}
