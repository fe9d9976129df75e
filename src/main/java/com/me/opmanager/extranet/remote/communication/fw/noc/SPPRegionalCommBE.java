/*
 * Runs the main-server end of a remote channel that takes data from regional probes, queues it in
 * a disk-backed buffer and hands it on to SPPNOCHandler, and also serves probe requests on demand.
 * transferDataToNOC either answers a request at once (priority 0) or buffers the object, using
 * per-region data IDs to drop repeats. One background thread after another drains the buffer to
 * the handler. A second thread sends acknowledgements whenever a region's last accepted ID
 * changes. Those ID tables are read from disk when the object is built and written back in
 * shutDown, which waits for any drain in progress to finish first.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOAtStartup;
import com.adventnet.me.opmanager.server.api.MSPRequestDispatcher;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.me.opmanager.extranet.remote.communication.di.noc.DumpBufferData;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.extranet.utils.server.buffer.NormalBuffer;
import com.me.opmanager.itomee.ncm.noc.NCMEEStartupDownloadListener;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SPPRegionalCommBE extends UnicastRemoteObject implements SPPRegionalCommAPI {
    /**
     * Lazily created singleton. It is cleared in shutDown, so a later getInstance builds a new
     * instance.
     */
    private static SPPRegionalCommAPI handle = null;
    private Buffer buffer = null;
    /**
     * Read by every loop and by transferDataToNOC. Once it is true, draining and ID
     * acknowledgement stop and new incoming data is rejected.
     */
    private volatile boolean shutDownSignal = false;
    /**
     * True while scheduleData is draining the buffer. shutDown polls it so the buffer is not
     * closed in the middle of a drain.
     */
    private volatile boolean processing = false;
    /**
     * Region ID to the last high-priority data ID accepted into the buffer, as a string in the
     * form "H<tab><count>". It is persisted by storeDataID.
     */
    private Hashtable hpDataID = null;
    /**
     * Region ID to the high-priority data ID that processIDs last acknowledged. It is kept only in
     * memory, so after a restart every region is acknowledged again.
     */
    private Hashtable updatedHPDataID = null;
    private Hashtable lpDataID = null;
    private Hashtable updatedLPDataID = null;
    private DumpBufferData dumpBufferData;

    private SPPRegionalCommBE() throws RemoteException {
        super();
        // load the persisted data IDs
        String dataID = FileHandler.getFilePath("communication" + File.separator + "DataID.dmp");
        FileHandler fileHandler = new FileHandler(dataID);
        // If the ID file is missing or cannot be read, v is null and both ID tables start out
        // empty.
        Vector v = fileHandler.exists() ? this.loadFromFile(new FileHandler(dataID)) : null;
        if (v != null) {
            // The high-priority table comes first, matching the order in which storeDataID writes
            // the Vector.
            this.hpDataID = (Hashtable) v.remove(0);
            this.lpDataID = (Hashtable) v.remove(0);
        } else {
            this.hpDataID = new Hashtable();
            this.lpDataID = new Hashtable();
        }
        this.updatedHPDataID = new Hashtable();
        this.updatedLPDataID = new Hashtable();
        this.buffer = Buffer.createBuffer(FileHandler.getFilePath("buffer"), 5, 0);

        // In central repair mode the buffer drain is not started here. It starts later, when
        // setRetryDumpFinished is called.
        if (NmsWrapperUtil.isCentralRepairMode()) {
            this.retryDumpBufferData();
        } else {
            // start process the data
            scheduleDataUpdate();
        }
        // ID acknowledgement runs in both modes, on its own thread.
        this.scheduleIDUpdate();
    }

    private void retryDumpBufferData() {
        (new Thread(new Runnable() {
            public void run() {
                // Runs on its own thread so that building the object does not wait for the dump
                // retry.
                SPPRegionalCommBE.this.dumpBufferData = new DumpBufferData();
                SPPRegionalCommBE.this.dumpBufferData.callMain(null);
            }
        })).start();
    }

    public static SPPRegionalCommBE getCommBEInstance() {
        return (SPPRegionalCommBE) getInstance();
    }

    /**
     * Called once the dump retry has finished. It leaves repair mode and starts the drain loop on
     * the caller's thread. After the first round, each later round runs on a new thread started by
     * scheduleDataUpdate.
     */
    public void setRetryDumpFinished() {
        DistributedLogManager.DISTOUT.log("Dump Buffer Data finished : ", 2);
        NmsWrapperUtil.setCentralRepairMode(false);
        this.scheduleData();
    }

    /**
     * Schedule data update.
     */
    private void scheduleDataUpdate() {
        // A fresh thread is started for every drain round, and the previous thread ends after it
        // starts this one. Only one drain thread runs at a time.
        new Thread(new Runnable() {
            public void run() {
                SPPRegionalCommBE.this.scheduleData();
            }
        }).start();
    }

    /**
     * Schedule data ID update.
     */
    private void scheduleIDUpdate() {
        new Thread(new Runnable() {
            public void run() {
                SPPRegionalCommBE.this.scheduleID();
            }
        }).start();
    }

    /**
     * Synchronized so that only one instance is ever built. If the constructor throws
     * RemoteException, the error is printed, handle stays null and null is returned. The next call
     * tries again.
     */
    public static synchronized SPPRegionalCommAPI getInstance() {
        if (SPPRegionalCommBE.handle == null) {
            try {
                SPPRegionalCommBE.handle = new SPPRegionalCommBE();
                // Touched here only so that the DynamicUpdateMgr singleton exists before any data
                // arrives.
                DynamicUpdateMgr.getInstance();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return SPPRegionalCommBE.handle;
    }

    /**
     * Takes objects from the buffer one at a time and publishes each to its region's handler. It
     * stops when the buffer is empty, when shutdown is signalled, or when the handler reports more
     * than 5 pending items, so the handler is not flooded. A failed publish is printed and the
     * loop moves on. The object has already been taken from the buffer, so it is not retried.
     * After each round it sleeps 100 ms and starts the next round, unless shutdown was signalled.
     */
    private void scheduleData() {
        if (this.shutDownSignal == true) {
            return;
        }
        try {
            SPPNOCHandler handler = SPPNOCHandler.getInstance();
            this.processing = true;

            // Blocks until the web modules are up, so nothing is published before the server can
            // handle it.
            NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
            do {
                if (this.buffer.isEmpty() || handler.getBufferSize() > 5) {
                    break;
                }
                
                DataObject dataObject = (DataObject) this.buffer.get();
                String regionID = dataObject.getRegionID();
                try {
                    handler.publish(dataObject, regionID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (shutDownSignal != true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared before the next round is scheduled, so shutDown can go ahead between rounds.
        this.processing = false;
        if (shutDownSignal != true) {
            try {
                Thread.sleep(100);
                this.scheduleDataUpdate();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Polls both ID tables once a second until shutdown, so an acknowledgement goes out at most
     * about one second after a new ID is accepted.
     */
    private void scheduleID() {
        while (this.shutDownSignal != true) {
            this.processIDs(this.hpDataID, true);
            this.processIDs(this.lpDataID, false);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
    }

    public boolean shutDownCalled() {
        return this.shutDownSignal;
    }

    /**
     * Sends an AckData message to each region whose current ID differs from the one it last
     * acknowledged. The current value is stored as acknowledged before the comparison, so each
     * change is sent only once. Example: a region with "H\t40" that was last acknowledged at
     * "H\t38" gets ACK_DATA_ID "H\t40". On the next pass the two values match, so nothing is sent.
     * On the first pass the snapshot is empty, so every region is acknowledged.
     */
    private void processIDs(Hashtable dataIDTable, boolean hpID) {
        Properties propIDs = new Properties();
        Enumeration ids = dataIDTable.keys();
        while (ids.hasMoreElements()) {
            String dmsID = ids.nextElement().toString();
            String dataID = dataIDTable.get(dmsID).toString();
            String updatedDataID = null;
            if (hpID) {
                updatedDataID = (String) this.updatedHPDataID.get(dmsID);
                this.updatedHPDataID.put(dmsID, dataID);
            } else {
                updatedDataID = (String) this.updatedLPDataID.get(dmsID);
                this.updatedLPDataID.put(dmsID, dataID);
            }
            if (dataID.equals(updatedDataID)) {
                continue;
            }
            // The same Properties object is used for every region, but its only key is overwritten
            // each time, so no value leaks from one region to the next.
            propIDs.setProperty("ACK_DATA_ID", dataID);
            Element elt = XmlParseUtil.createNodeFromProperties(propIDs, "AckData");
            Element element = XmlParseUtil.createDocElement(elt);
            DataObject dataObj = DataObjectUtil.getDataObject(element);
            SPPNOCHandler.getInstance().sendDataToPeer(dmsID, dataObj, DataTransferID.DATA_ACK);
        }
    }

    /**
     * Handles a priority-0 object and returns the reply, or null when there is none. Objects of
     * data type 0 are published with no reply. For the others, the first child of the root element
     * is checked. The notificationType attribute is tested first. After that, the first of the
     * download or warm-start flags that is present decides which handler builds the reply. DOM
     * getAttribute gives "" for a missing attribute, so a missing flag fails its test and does not
     * stop the checks.
     */
    private DataObject processOnDemandRequest(DataObject dataObject) {
        String regionID = dataObject.getRegionID();
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        if (dataObject.getDataType() == 0) {
            handler.publish(dataObject);
            return null;
        }
        Element root = dataObject.getElementData();
        if (root == null) {
            return null;
        }
        Element elem = XmlParseUtil.getFirstChild(root);
        String warmStart = elem.getAttribute("warmStart");
        String downloadRequest = elem.getAttribute("downloadRequest");
        String startupDownloadRequest = elem.getAttribute("startupDownloadRequest");
        String notificationType = elem.getAttribute("notificationType");
        String ncmDownloadRequest = elem.getAttribute("NCMStartUpDownloadRequest");
        String userDODownloadRequest = elem.getAttribute("UserDODownloadRequest");
        
        // Patch-version report: collects the probe's service-pack and fix-pack details, stores
        // them for the region, and then returns the patch response after pushing any license
        // update for that probe.
        if (notificationType.equals(String.valueOf(DataTransferID.PATCH_VERSION))) {
            HashMap probeDetails = new HashMap();
            NodeList spNodeList = elem.getElementsByTagName("SP");
            int listLen = spNodeList.getLength();
            HashMap spDetails = new HashMap();
            for(int i=0;i<listLen;i++){
                Node node = spNodeList.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    // Every SP element writes to the same key, so only the last one's
                    // sp_name_version is kept.
                    spDetails.put("sp_name_version", ((Element)node).getAttribute("sp_name_version"));
                }
            }
            NodeList fpNodeList = elem.getElementsByTagName("FP");
            listLen = fpNodeList.getLength();
            HashMap fpDetails = new HashMap();
            for(int i=0;i<listLen;i++){
                Node node = fpNodeList.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    // The FP map is keyed by name, so each fix pack keeps its own version. If a
                    // name repeats, the later version replaces the earlier one.
                    fpDetails.put(((Element)node).getAttribute("name"), ((Element)node).getAttribute("version"));
                }
            }
            probeDetails.put("SP", spDetails);
            probeDetails.put("FP", fpDetails);
            (SPPNOCHandler.getInstance()).setProbeDetails(regionID,probeDetails);
            DistributedLogManager.DISTOUT.log("Patch Version request Element got from DMS ("+regionID+") is  "+elem, 4);
            DataObject dataObj = handler.processPatchVersionRequest(elem);
            LicenseQueryUtil.getInstance().checkAndUpdateLicenseToProbe(regionID);
            DistributedLogManager.DISTOUT.log("Patch Version response Element to be sent to DMS ("+regionID+") is  "+dataObj.getElementData(), 4);
            return dataObj;
        } else if (notificationType.equals(String.valueOf(13))) {
            return LicenseQueryUtil.getInstance().getLicenseDOForProbe(regionID,"AdventNetLicense.xml");
        }else if (notificationType.equals(String.valueOf(357))) {
            // Reply with a single Element that has isValidProbe="true". If building the document
            // fails, the request goes on to the flag checks below.
            Document doc = null;
            Element head = null;
            Element child;
            try {
                doc = XmlParseUtil.createNewDocument();

                head = doc.createElement("Root");
                doc.appendChild(head);
                child = doc.createElement("Element");
                child.setAttribute("isValidProbe", "true");
                head.appendChild(child);
                DataObject dataObj = DataObjectUtil.getDataObject(head);
                dataObj.getElementData();
                return dataObj;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Warm start is recognised only when the flag is exactly "true" or "false". Any other
        // value lets the next check decide.
        if (warmStart.equals("false") || warmStart.equals("true")) {
            return handler.processRegionIdRequest(elem);
        } else if (downloadRequest.equals("false") || downloadRequest.equals("true")) {
            return NocDownloadHandler.getInstance().processDownloadRequest(elem);
        } else if (startupDownloadRequest.equals("false") || startupDownloadRequest.equals("true")) {
            DataObject dataObj = StartUpDownloadHandler.getInstance().constructDO();
            // The reply from the download handler takes on the request's notification type, region
            // and priority, so the probe can match the reply to its request.
            dataObj.setNotificationType(dataObject.getNotificationType());
            dataObj.setRegionID(dataObject.getRegionID());
            dataObj.setDataPriority(dataObject.getDataPriority());
            return dataObj;
        } else if ("true".equals(ncmDownloadRequest)) {
            DataObject dataObj = NCMEEStartupDownloadListener.getDataForProbe(regionID);
            dataObj.setNotificationType(dataObject.getNotificationType());
            dataObj.setRegionID(dataObject.getRegionID());
            dataObj.setDataPriority(dataObject.getDataPriority());
            return dataObj;
        } else if ("true".equals(userDODownloadRequest)) {
            DataObject dataObj = DownloadUserMgmntDOAtStartup.getDataForProbe();
            dataObj.setNotificationType(dataObject.getNotificationType());
            dataObj.setRegionID(dataObject.getRegionID());
            dataObj.setDataPriority(dataObject.getDataPriority());
            return dataObj;
        }

        // The region has no session, so the probe is told to shut down instead of having its data
        // published.
        if (handler.getSession(regionID) == null) {
            return handler.sendShutdownResponse();
        }
        // for other data send the same ...
        try {
            // Any failure while publishing is ignored, and the caller gets null.
            handler.publish(dataObject);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Trasnsfer data object to NOC
     *
     * @param dataObject
     */
    public DataObject transferDataToNOC(DataObject dataObject, String regionID) throws RemoteException {
        // check wheather the shutdown is called
        if (this.shutDownSignal == true) {
            // After shutdown, every call fails, so the probe has to retry later.
            throw new RemoteException();
        }
        DataObject dataObj = null;
        boolean serverData = true;
        boolean isFromDMS = true;
        // table definition request
        if (dataObject.getNotificationType() == DataTransferID.DATADICTIONARY) {
            Element root = dataObject.getElementData();
            if (root == null) {
                return null;
            }
            Element elem = XmlParseUtil.getFirstChild(root);
            String tableName = elem.getAttribute("TableName");
            TableDefinition tabDef;
            try {
                tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
                dataObj = DataObjectUtil.getDataObject(tabDef);
                dataObj.setNotificationType(dataObject.getNotificationType());
                Properties p = new Properties();
                p.setProperty("tableName", tableName);
                dataObj.setUserProperties(p);
                return dataObj;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        //PROCESS DATA from DMS
        else if(dataObject.getNotificationType()==DataTransferID.MSP_RESPONSE && dataObject.getDataPriority() == 0) {
            try {
                java.util.Properties userProps =dataObject.getUserProperties();
                if(userProps!=null && userProps.getProperty("regReqID")!=null){
                    MSPRequestDispatcher.getInstance().addResponseMap(userProps,(String)dataObject.getObjectData());
                }
            } catch (Exception e) {
                e.printStackTrace();               
            }
            return null;
        } 
        //PROCESS REQUEST to Probe
        else if(dataObject.getNotificationType()==DataTransferID.MSP_REQUEST && dataObject.getDataPriority() == 0) {
            //Send the pending request details to probe as a data object
            try {
                Map reqObj =MSPRequestDispatcher.getInstance().getRequestDetails(regionID);
                if(reqObj == null){
                    return null;
                }
                dataObj=DataObjectUtil.getDataObject(reqObj);
                dataObj.setNotificationType(dataObject.getNotificationType());                
                return dataObj;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }  
        }//PROCESS Device details data from DMS
       else if(dataObject.getNotificationType()==DataTransferID.MSP_DEVICE_SCHEDULER && dataObject.getDataPriority()==0 ){           
            try {
                java.util.Properties userProps =dataObject.getUserProperties();
                if(userProps!=null){
                    MSPUtil.getInstance().updateDeviceDetails(userProps);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } 
      //PROCESS Probe details data from DMS
        else if(dataObject.getNotificationType()==1004 && dataObject.getDataPriority() == 0 ) {           
             try {
                 java.util.Properties userProps =dataObject.getUserProperties();
                 if(userProps!=null){
                     MSPUtil.getInstance().updateProbeDetails(userProps);
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
             return null;
        }
        // update dataObject if needed and process the on-demand request now if any
        dataObject = (DataObject) DynamicUpdateMgr.getInstance().updateData(regionID, serverData, dataObject, isFromDMS);
        SPPNOCHandler.getInstance();
        if (dataObject.getDataPriority() == 0) {
            dataObj = this.processOnDemandRequest(dataObject);
        } else {
            String dataID = dataObject.getDataID();
            boolean bufferAddition = true;
            if (dataID != null) {
                // The data ID is split on a tab into the buffer ID and a count. "H" picks the
                // high-priority table, and any other value picks the low-priority one.
                StringTokenizer id = new StringTokenizer(dataID, "\t");
                String bufferID = id.nextToken();
                int bufferCount = Integer.parseInt(id.nextToken());
                String preDataID = null;
                if (bufferID.equals("H")) {
                    preDataID = (String) this.hpDataID.get(regionID);
                } else {
                    preDataID = (String) this.lpDataID.get(regionID);
                }
                // The stored ID has the same format. substring(2) removes a one-character buffer
                // ID and its tab. Example: stored "H\t42" gives 42. An incoming "H\t40" (40 <= 42)
                // is dropped as a repeat, while "H\t43" is buffered.
                if (preDataID != null && bufferCount <= Integer.parseInt(preDataID.substring(2))) {
                    bufferAddition = false;
                }
                // The stored ID is advanced only if the buffer actually took the object. If the
                // add fails, the same ID can be accepted on a retry.
                if (bufferAddition && this.buffer.add(dataObject)) {
                    if (bufferID.equals("H")) {
                        this.hpDataID.put(regionID, dataID);
                    } else {
                        this.lpDataID.put(regionID, dataID);
                    }
                }
            } else {
                // Objects without a data ID are always buffered and skip the repeat check.
                this.buffer.add(dataObject);
            }
        }
        return dataObj;
    }

    /**
     * Trasnsfer data object to region
     *
     * @param regionID
     */
    public DataObject transferDataToReg(String regionID) {
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        SPPNOCSession session = handler.getSession(regionID);
        if (session == null) {
            // send shutdown
            return handler.sendShutdownResponse();
        }
        session.setLastUpdateTime(System.currentTimeMillis(), false);
        // check data in the session
        DataObject dataObj = session.getStoredData();
        if (dataObj == null) {
            // wait for data
            session.waitForData();
            dataObj = session.getStoredData();
        }
        boolean serverData = true;
        boolean isFromDMS = false;
        dataObj = (DataObject) DynamicUpdateMgr.getInstance().updateData(regionID, serverData, dataObj, isFromDMS);
        return dataObj;
    }

    /**
     * Delete bufferd data on successful transfer of data object to respective
     * service provider
     *
     * @param regionID
     */
    public void deleteBuffer(String regionID) {
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        SPPNOCSession session = handler.getSession(regionID);
        if (session != null) {
            session.getBuffer().deleteFirst();
        }
    }

    /**
     * Returns false when there is no buffer, the same as a buffer that holds data.
     */
    public boolean isBufferEmpty() {
        return this.buffer != null ? this.buffer.isEmpty() : false;
    }

    /**
     * Order matters here. Set the flag to stop every loop and reject incoming data, wait for the
     * current drain to finish, persist the IDs, and only then close the buffer and the sessions.
     * Clearing handle last lets getInstance build a fresh instance afterwards.
     */
    public void shutDown() {
        this.shutDownSignal = true;
        while (this.processing != false) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        this.storeDataID();
        // close the buffer
        this.buffer.close();
        // close all the session
        SPPNOCHandler.getInstance().shutDown();
        if(dumpBufferData != null){
            dumpBufferData.shutDown();
        }
        SPPRegionalCommBE.handle = null;
    }

    /**
     * Resets the file counts on whichever buffer implementation is in use, chosen by type 1
     * (batch) or any other value (normal). It always returns true, and any exception is only
     * printed.
     */
    public boolean resetBuffer() {
        try{
        if(buffer.getType() == 1){
            ((BatchBuffer)buffer).resetFileCounts();
        }
        else{
            ((NormalBuffer)buffer).resetFileCounts();
        }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }
    public void storeDataID() {
        // The high-priority table is written first, matching the order the constructor reads them
        // back.
        Vector v = new Vector();
        v.add(this.hpDataID);
        v.add(this.lpDataID);
        this.saveToFile(v, new FileHandler(FileHandler.getFilePath("communication" + File.separator + "DataID.dmp")));
    }

    /**
     * Writes the Vector as one serialized object. It returns false after logging if writing fails.
     * Errors while closing are only printed and still count as success.
     */
    private boolean saveToFile(Vector persistV, FileHandler file) {
        OutputStream fout = null;
        ObjectOutputStream out = null;
        try {
            fout = file.getOutputStream();
            out = new ObjectOutputStream(fout);
            out.writeObject(persistV);
            out.flush();
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail(new StringBuffer().append("Unable to save state ").append(file.getName()).toString(), e);
            return false;
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        fout = null;
        out = null;
        return true;
    }

    /**
     * Reads back the Vector that saveToFile wrote. It returns null after logging if the stream
     * cannot be opened or read, and the constructor then starts with empty ID tables.
     */
    private Vector loadFromFile(FileHandler file) {
        InputStream fin = null;
        ITOMObjectInputStream oin = null;
        Vector persistV = null;
        try {
            fin = file.getInputStream();
            oin = new ITOMObjectInputStream(fin);
            oin.setClassName("java.util.Vector");
            persistV = (Vector) oin.readObject();
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail(new StringBuffer().append("State File corrupted ").append(file.getName()).toString(), e);
        } finally {
            try {
                if (oin != null) {
                    oin.close();
                }
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return persistV;
    }

}
