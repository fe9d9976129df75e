package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.checks.FileCorruptionHandler;
import com.adventnet.tools.update.FileUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stores information about the NOC.
 */
public class NOCServerCommAPI {

    private static NOCServerCommAPI nocdetails = null;

    /**
     * Properties that contain the NOC server details.
     */
    private Properties nocProps = null;
    /**
     *
     * this customerinfo object to store customer name and other details if present
     *
     */
    private Properties customerInfo = null;

    /**
     * False when no Region entry was found in the DB (fresh start).
     */
    private boolean warmStart = true;

    /**
     * Whether a shutdown has already been triggered.
     */
    private boolean shutDown = false;

    /**
     * XML file where the details will be filled.
     */
    private String fileName = FileConstants.NOCSERVERDETAILS_XML;
    /**
     * The archive directory is resolved once, when the class loads.
     */
    private static String dataDirName = FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + "data");

    /**
     * 'STARTUPLOG' logger.
     */
    private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");

    private NOCServerCommAPI() {
        loadNOCServerXml();
    }

    /**
     * Returns the instance of NOCServerCommAPI.
     *
     * @return An instance of NOCServerCommAPI which stores the details of the
     * fetched NOCServer.
     */
    public synchronized static NOCServerCommAPI getInstance() {
        // The check runs under the class lock, so only one instance is ever built.
        if (nocdetails == null) {
            nocdetails = new NOCServerCommAPI();
        }
        return nocdetails;
    }

    /**
     * Boolean method to check if NOC server details is in database.
     *
     * @return boolean
     */
    private boolean isNocInDB() {
        // At least one row means the DB holds the NOC details. Any query failure counts as "not in
        // DB", which sends callers down the XML path.
        String query = "select * from CentralDetails";
        ResultSet rs = null;
        try {
            rs = ConnectionPool.getInstance().executeQueryStmt(query);//No I18N
            if (rs.next()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Method to populate the fields from the CentralDetails table and, for the
     * MSP edition, the customer details from the CustomerInfo table.
     */
    private void populateFromDB() {
        String query = "select * from CentralDetails";
        ResultSet rs = null;
        try {
            rs = ConnectionPool.getInstance().executeQueryStmt(query);//No I18N
            // Only the first CentralDetails row is read.
            if (rs.next()) {
                nocProps.put("NOCServerName", rs.getString("NOCSERVERNAME"));//No I18N
                nocProps.put("NOCServerPort", rs.getString("NOCSERVERPORT"));//No I18N
                nocProps.put("RegionID", rs.getString("REGIONID"));//No I18N
                nocProps.put("StandByNOCServerName", rs.getString("STANDBYNOCSERVERNAME"));//No I18N
                nocProps.put("StandByNOCServerPort", rs.getString("STANDBYNOCSERVERPORT"));//No I18N
                nocProps.put("SwitchOverInterval", rs.getString("SWITCHOVERINTERVAL"));//No I18N
                nocProps.put("ReEstablishInterval", rs.getString("REESTABLISHINTERVAL"));//No I18N
                nocProps.put("Retries", rs.getString("RETRIES"));//No I18N
                nocProps.put("NOCProtocol", rs.getString("NOCSERVERPROTOCOL"));//No I18N

                nocProps.put("StandbyNOCProtocol", rs.getString("STANDBYNOCSERVERPROTOCOL"));//No I18N


                // The XML file is rewritten from the DB row. This also edits InitImpl and writes
                // the row back to the DB; any failure is caught below.
                updateNOCServerFile(rs.getString("NOCSERVERPORT"), rs.getString("NOCSERVERPROTOCOL"), rs.getString("NOCSERVERNAME"), rs.getString("STANDBYNOCSERVERPORT"), rs.getString("STANDBYNOCSERVERPROTOCOL"), rs.getString("STANDBYNOCSERVERNAME"));//No I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }

        }
        // The customer query runs even when the CentralDetails read has failed.
        ResultSet res = null;
        try {
            String edition = LicenseUtil.getInstance().getLicenseTypeString();
            if (edition != null && edition.equals("OPMMSP")) {
                query = "select * from CustomerInfo";
                res = ConnectionPool.getInstance().executeQueryStmt(query);//No I18N
                if (res.next()) {
                    // CustomerID is read as a long and stored as a string, like the other values.
                    customerInfo.put("CustomerID", "" + res.getLong("CustomerID"));//No I18N
                    customerInfo.put("CustomerName", res.getString("CustomerName"));//No I18N
                    customerInfo.put("Organisation", res.getString("Organisation"));//No I18N
                    customerInfo.put("ContactPerson", res.getString("ContactPerson"));//No I18N
                    customerInfo.put("ContactEmail", res.getString("ContactEmail"));//No I18N
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (res != null) {
                    res.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Method to update the standby details in the CentralDetails table.
     */
    private void updateDB(String standbyHost, String standbyPort, String switchOver, String retries, String probeName) {//No I18N
        PreparedStatement stmt = null;
        try {
            // The row is matched by REGIONID. If no row matches, nothing changes and no error is
            // raised.
            String sbuf = "Update CentralDetails set"//No i18N
                    + " STANDBYNOCSERVERNAME = ?"//No i18N
                    + ",STANDBYNOCSERVERPORT = ?"//No i18N
                    + ",SWITCHOVERINTERVAL = ?"//No i18N
                    + ",RETRIES = ?"//No i18N
                    + " where REGIONID = ?";//No i18N

            stmt = NmsUtil.relapi.getPreparedStatement(sbuf);
            stmt.setString(1, standbyHost);
            stmt.setString(2, standbyPort);
            stmt.setString(3, switchOver);
            stmt.setString(4, retries);
            stmt.setString(5, probeName);
            stmt.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Inserts the given properties into the CentralDetails table.
     *
     * @param prop
     */
    private void populateFromFile(Properties prop) {
        PreparedStatement stmt = null;
        String protocol = null;
        try {
            // A missing InitImpl, or any class other than the HTTPS init class (compared ignoring
            // case), gives "http".
            String nocProtocol = SPPCommParser.getInstance().getMainProperty("InitImpl");//No I18N
            if (nocProtocol != null && nocProtocol.equalsIgnoreCase("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")) {//No i18N
                protocol = "https";
            } else {
                protocol = "http";
            }
            // This is a positional insert, so the value order must follow the table's column
            // order: protocol, name, port, standby protocol, standby name, standby port,
            // re-establish interval, switch-over interval, retries, region ID.
            String sbuf = "Insert into CentralDetails Values (?,?,?,?,?,?,?,?,?,?)";//No i18N
            stmt = NmsUtil.relapi.getPreparedStatement(sbuf);
            stmt.setString(1, protocol);
            stmt.setString(2, (String) prop.get("NOCServerName"));//No I18N
            stmt.setString(3, (String) prop.get("NOCServerPort"));//No I18N
            // On this insert path the standby protocol is always the same as the primary protocol.
            stmt.setString(4, protocol);
            stmt.setString(5, (String) prop.get("StandByNOCServerName"));//No I18N
            // An empty string is stored as "0". Values from loadNOCServerXml are never null here,
            // because getAttribute returns "" for absent attributes.
            stmt.setString(6, ((String) prop.get("StandByNOCServerPort")).equals("") ? "0" : ((String) prop.get("StandByNOCServerPort")));//No I18N
            stmt.setString(7, ((String) prop.get("ReEstablishInterval")).equals("") ? "0" : ((String) prop.get("ReEstablishInterval")));//No I18N
            stmt.setString(8, ((String) prop.get("SwitchOverInterval")).equals("") ? "0" : ((String) prop.get("SwitchOverInterval")));//No I18N
            stmt.setString(9, ((String) prop.get("Retries")).equals("") ? "0" : ((String) prop.get("Retries")));//No I18N
            stmt.setString(10, (String) prop.get("RegionID"));
            stmt.execute();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Method to update the standby details in the CentralDetails table.
     *
     * @param standbyHost
     * @param standbyPort
     * @param switchOver
     * @param retries
     */
    public void updateNOCDetailsInDB(String standbyHost, String standbyPort, String switchOver, String retries) {//No I18N
        // This only updates an existing row; nothing is inserted when the table is empty.
        if (isNocInDB()) {
            updateDB(standbyHost, standbyPort, switchOver, retries, getRegionID());
        }
    }

    /**
     * The method used to parse the XML file and update the data.
     */
    private void loadNOCServerXml() {
        try {
            File file = new File(fileName);
            Element root = XmlParseUtil.getXmlDocument(file);
            if (root != null) {
                // Each load replaces both Properties objects, so values from an earlier load or
                // from the DB are dropped. When the file gives no root element, neither object is
                // replaced.
                nocProps = new Properties();
                customerInfo = new Properties();
                NodeList list = root.getElementsByTagName("Details");

                int len = list.getLength();
                // If there are several Details elements, the last one overwrites the earlier
                // values.
                for (int i = 0; i < len; i++) {
                    Node node = list.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elt = (Element) node;
                        nocProps.put("NOCServerName", elt.getAttribute("NOCServerName"));//No I18N
                        nocProps.put("NOCServerPort", elt.getAttribute("NOCServerPort"));//No I18N
                        nocProps.put("RegionID", (elt.getAttribute("DMSID").trim()));//No I18N
                        nocProps.put("StandByNOCServerName", elt.getAttribute("StandByNOCServerName"));//No I18N
                        nocProps.put("StandByNOCServerPort", elt.getAttribute("StandByNOCServerPort"));//No I18N
                        nocProps.put("SwitchOverInterval", elt.getAttribute("SwitchOverInterval"));//No I18N
                        nocProps.put("ReEstablishInterval", elt.getAttribute("ReEstablishInterval"));//No I18N
                        nocProps.put("Retries", elt.getAttribute("Retries"));//No I18N
                        // The protocol is not read from the XML. Both the primary and the standby
                        // protocol follow InitImpl, matched here with exact case.
                        String protocolImpl = SPPCommParser.getInstance().getMainProperty("InitImpl");//No i18N
                        String protocol = "http";//No i18N
                        if (protocolImpl != null && protocolImpl.equals("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")) {//No i18N
                            protocol = "https";//No i18N
                        }
                        nocProps.put("NOCProtocol", protocol);//No i18N
                        nocProps.put("StandbyNOCProtocol", protocol);//No i18N
                    }
                }
                // Customer details are kept only when CustomerName is non-empty. Other empty
                // attributes are left out, so getProperty returns null for them.
                NodeList custInfoList = root.getElementsByTagName("CustomerDetails");
                int length = custInfoList.getLength();
                for (int j = 0; j < length; j++) {
                    Node customerNode = custInfoList.item(j);
                    if (customerNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) customerNode;
                        String customerName = element.getAttribute("CustomerName");//No I18N
                        String organisation = element.getAttribute("Organisation");//No I18N
                        String contactPerson = element.getAttribute("ContactPerson");//No I18N
                        String contactEmail = element.getAttribute("ContactEmail");//No I18N
                        String startID = element.getAttribute("startID");//No I18N
                        if (customerName != null && !customerName.equals("")) {
                            customerInfo.setProperty("CustomerName", customerName);//No I18N
                            if (organisation != null && !organisation.equals("")) {
                                customerInfo.setProperty("Organisation", organisation);//No I18N
                            }
                            if (contactPerson != null && !contactPerson.equals("")) {
                                customerInfo.setProperty("ContactPerson", contactPerson);//No I18N
                            }
                            if (contactEmail != null && !contactEmail.equals("")) {
                                customerInfo.setProperty("ContactEmail", contactEmail);//No I18N
                            }
                            if (startID != null && !startID.equals("")) {
                                customerInfo.setProperty("startID", startID);//No I18N
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Error in loading NOCServerDetails.xml ", e);//No I18N
            // A parse failure is logged and handed to FileCorruptionHandler; it is not thrown to
            // the caller.
            FileCorruptionHandler.getInstance().handleError(1001);
        }
    }

    /**
     * Update the DB values from the xml file
     *
     * @param prop
     */
    private void updateDBFromFile(Properties prop) throws Exception {
        // There is no WHERE clause, so every CentralDetails row receives these values.
        Statement stmt = null;
        String protocol = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            String nocProtocol = SPPCommParser.getInstance().getMainProperty("InitImpl");//No I18N
            String sbuf = "UPDATE CentralDetails Set NOCSERVERPROTOCOL='";//No I18N
            if (nocProtocol != null && nocProtocol.equalsIgnoreCase("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")) {//No i18N
                protocol = "https";//No i18N
            } else {
                protocol = "http";//No i18N
            }
            sbuf += protocol + "', NOCSERVERNAME = '" + prop.get("NOCServerName") + "', NOCSERVERPORT = '" + prop.get("NOCServerPort") + "'";//No i18N
            // The standby columns are changed only when a standby name is set; otherwise they keep
            // their stored values.
            if (prop.get("StandByNOCServerName") != null && !prop.get("StandByNOCServerName").equals("")) {
                // The standby protocol comes from StandbyInitImpl and falls back to the primary
                // protocol when that property is absent.
                String standbyProtocol = SPPCommParser.getInstance().getMainProperty("StandbyInitImpl");//No i18N

                if (standbyProtocol == null) {
                    standbyProtocol = protocol;
                } else if (standbyProtocol.equalsIgnoreCase("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")) {//No i18N
                    standbyProtocol = "https";
                } else {
                    standbyProtocol = "http";
                }
                sbuf += ",STANDBYNOCSERVERPROTOCOL = '" + standbyProtocol + "', STANDBYNOCSERVERNAME ='" + prop.get("StandByNOCServerName") + "', STANDBYNOCSERVERPORT ='" + (prop.get("StandByNOCServerPort").equals("") ? "0" : prop.get("StandByNOCServerPort")) + "', REESTABLISHINTERVAL = '" + (prop.get("ReEstablishInterval").equals("") ? "0" : prop.get("ReEstablishInterval")) + "', SWITCHOVERINTERVAL = '" + (prop.get("SwitchOverInterval").equals("") ? "0" : prop.get("SwitchOverInterval")) + "',RETRIES = '" + (prop.get("Retries").equals("") ? "0" : prop.get("Retries")) + "'";//No i18N
            }

            stmt.execute(sbuf);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown so that updateNOCServerFile reports the failure to its
            // caller.
            throw e;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * For checking that the properties mentioned in the NOCServerDetails.xml
     * file is correct or not and also for changing the DMS ID according. Also
     * it checks for the RegionMO in the DB.
     *
     * @return
     */
    public boolean checkNOCProperties() {
        boolean isRegionMOPresent = false;
        boolean isAuthPresent = false;
        int moCount = 0;
        String name = null;
        String error = null;
        // If a CentralDetails row exists, the DB is the source and the XML file is rewritten from
        // it. Otherwise the XML values are inserted into the DB.
        boolean nocDBFlag = isNocInDB();
        if (nocDBFlag) {
            populateFromDB(); //reading values from DB
        } else {
            populateFromFile(nocProps); // reading values from XML
        }

        //Check for NOCServerPort
        String nsp = (String) nocProps.get("NOCServerPort");//No i18N
        try {
            // Integer.parseInt also throws on an empty string. So a missing or non-numeric port
            // shuts down at once and returns false before any other check runs.
            Integer.parseInt(nsp);
        } catch (NumberFormatException nfe) {
            error = "NOCServerPort-" + nsp;//No i18N
            DistributedLogManager.DISTERR.fail("NOCServerPort is misconfigured." + error, null);//No I18N
            shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");//No I18N
            return false;
        }
        // A port of zero or below is stored as "0". The later getNOCServerPort() == 0 check then
        // shuts the region down: "-5" becomes "0", which triggers the shutdown.
        if (nocProps.get("NOCServerPort").equals("") || (Integer.parseInt((String) nocProps.get("NOCServerPort")) <= 0)) {//No i18N
            nocProps.put("NOCServerPort", "0");//No i18N
        }

        //validate the value of StandByNOCServerName
        if (nocProps.get("StandByNOCServerName").equals("")) {//No i18N
            nocProps.put("StandByNOCServerPort", "0");//No i18N
            nocProps.put("SwitchOverInterval", "0");//No i18N
            nocProps.put("Retries", "0");//No i18N
            DistributedLogManager.DISTOUT.log(" StandByNOCServer Name is not specified in the NOCServerDetails.xml file.", 1);//No i18N
        }

        // validate the value of StandByNOCServerPort
        try {
            // An unparsable standby port is logged and reset to "0", so getStandByNOCServerPort
            // can parse it later.
            if (nocProps.get("StandByNOCServerPort").equals("") || (Integer.parseInt((String) nocProps.get("StandByNOCServerPort")) <= 0)) {//No i18N
                nocProps.put("StandByNOCServerPort", "0");//No i18N
            }
        } catch (NumberFormatException nfe) {
            DistributedLogManager.DISTERR.fail("The StandByNOCServerPort is not given Or the given StandByNOCServerPort is invalid. Please mention a proper port number", null);//No I18N
            nocProps.put("StandByNOCServerPort", "0");//No i18N
        }

        // validate the value of SwitchOverInterval
        try {
            // A negative value is reset to "0". A non-numeric value is only logged and kept as it
            // is, and getSwitchOverInterval then reads it as 0: "-3" becomes "0", while "abc"
            // stays "abc".
            if (nocProps.get("SwitchOverInterval").equals("") || (Integer.parseInt((String) nocProps.get("SwitchOverInterval")) < 0)) {//No i18N
                nocProps.put("SwitchOverInterval", "0");//No i18N
            }
        } catch (NumberFormatException nfe) {
            DistributedLogManager.DISTERR.fail("The given SwitchOverInterval is Invalid. Please mention a proper SwitchOverInterval.", null);//No I18N
        }

        // validate the value of Retries
        try {
            if (nocProps.get("Retries").equals("") || (Integer.parseInt((String) nocProps.get("Retries")) < 0)) {//No i18N
                nocProps.put("Retries", "0");//No i18N
            }
        } catch (NumberFormatException nfe) {
            DistributedLogManager.DISTERR.fail("The given Retries value is invalid. Please mention a proper value.", null);//No I18N
        }

        // validate the value of ReEstablishInterval
        try {
            if (nocProps.get("ReEstablishInterval").equals("") || (Integer.parseInt((String) nocProps.get("ReEstablishInterval")) < 0)) {//No i18N
                nocProps.put("ReEstablishInterval", "0");//No i18N
            }
        } catch (NumberFormatException nfe) {
            DistributedLogManager.DISTERR.fail("The given ReEstablishInterval value is invalid. Please mention a proper value.", null);//No I18N
        }

        String query = "select NAME from ManagedObject where TYPE='Region'";//No i18N
        ResultSet rs = null;
        try {

            rs = ConnectionPool.getInstance().executeQueryStmt(query);//No I18N
            // When there are several Region rows, the last name read wins.
            while (rs.next()) {
                name = rs.getString("NAME");//No I18N
                isRegionMOPresent = true;
            }
            // Counting every ManagedObject separates a fresh database (count 0) from one that has
            // other objects but lacks the Region entry.
            query = "select count(*) as COUNT from ManagedObject";//No i18N
            // The first result set is closed before the variable is reused for the count query.
            rs.close();
            rs = ConnectionPool.getInstance().executeQueryStmt(query);//No I18N
            if (rs.next()) {
                moCount = rs.getInt("COUNT");
            }
            isAuthPresent = DistributedProbeUtil.isKeyInDB();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        //The Region MO is missing from the ManagedObject table although other MOs exist.
        if (!isRegionMOPresent && moCount > 0) {
            DistributedLogManager.DISTOUT.log("ManagedObject entry for Probe is missing", 1);
            // The Region MO is recreated under the configured RegionID. If that fails, the
            // shutdown starts, but the method still carries on with that ID as the name.
            if (!NmsWrapperUtil.insertRegionMo((String) nocProps.get("RegionID"))) {
                getInstance().shutDownRegion("MO Entry Missing", 10, "EE_TABLE_ENTRY_MISSING");//No I18N
            }
            name = (String) nocProps.get("RegionID");
        }
        // A Region MO without an authentication key in the DB is treated as fatal.
        if (isRegionMOPresent && !isAuthPresent) {
            DistributedLogManager.DISTOUT.log("EEPIKDetails Table entry for Probe is missing", 1);
            getInstance().shutDownRegion("Authentication Key Missing", 10, "EE_TABLE_ENTRY_MISSING");//No I18N
        }
        // A region name means an existing region (warm start). That name replaces the configured
        // RegionID, and the file's DMSID is rewritten to match it.
        if (name != null) {
            // A region flagged as removed ends the check here with exit ID 0 and false.
            String message = checkForRegionStatus(name);
            if (message != null) {
                shutDownRegion(message);
                return false;
            }
            nocProps.put("RegionID", name);
            try {
                File file = new File(fileName);
                DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
                Document doc = builder.parse(file);
                Element root = doc.getDocumentElement();
                root.normalize();
                Element ch = XmlParseUtil.getFirstChild(root);
                // Only the first child of the root gets the new DMSID.
                ch.setAttribute("DMSID", name);
                DocumentType docType = doc.getDoctype();
                // The existing DTD file name is kept when the document is saved.
                String dtdName = getDTDName(docType.getSystemId());
                String encoding = doc.getInputEncoding();
                // UTF-8 is used when the parser reports no input encoding.
                if (encoding == null) {
                    encoding = "UTF-8";
                }
                XmlParseUtil.saveDocument(doc, file, encoding, dtdName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No Region MO and no managed objects at all mark a fresh start. isFreshStart then
            // returns true, and isRegionRegistered passes false to getSession.
            warmStart = false;
        }

        //Check for NOCServerName,NOCServerPort
        if (getNOCServerName().equals("")) {//No i18N
            error = "NOCServerName-" + getNOCServerName();//No i18N
            DistributedLogManager.DISTERR.fail("NOCServerName is misconfigured", null);//No I18N
            shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");//No I18N
        }
        // This parse cannot fail here, because the port was checked to be numeric above.
        if (getNOCServerPort() == 0) {//No i18N
            error = "NOCServerPort-" + getNOCServerPort();//No i18N
            DistributedLogManager.DISTERR.fail("NOCServerPort is misconfigured." + error, null);//No I18N
            shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");//No I18N
        }

        //Check for RegionID
        if (getRegionID().equals("")) {//No i18N
            error = "Region-" + getRegionID();//No i18N
            DistributedLogManager.DISTERR.fail("DMS ID/Region ID is misconfigured", null);//No I18N
            shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");//No I18N
        }
        if (getRegionID().equalsIgnoreCase("DEFAULTDMS")) {//No i18N
            error = "Region-" + getRegionID();//No i18N
            DistributedLogManager.DISTERR.fail("DEFAULTDMS is a reserved word. \nPlease configure the NOCServerDetails.xml properly and start the DMS.", null);//No I18N
            shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");//No I18N
        }

        // checkString also accepts spaces, even though the message mentions only letters, digits
        // and '_'.
        if (!checkString(getRegionID())) {
            error = "Region-" + getRegionID();//No i18N
            DistributedLogManager.DISTERR.fail("The DMS ID should have only alphanumeric and underscore('_') characters. " + error, null);//No I18N
            shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");//No I18N
        }

        // A region ID of 16 or more characters shuts the region down.
        if (getRegionID().length() > 15) {
            error = "Region-" + getRegionID();//No i18N
            DistributedLogManager.DISTERR.fail("Number of Characters in the DMS ID has exceeded 15, hence the DMS will be shutting down. " + error, null);//No I18N
            shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");//No I18N
        }

        //Check for CustomerDetails
        if (customerInfo.getProperty("CustomerName") != null && !checkString(customerInfo.getProperty("CustomerName"))) {//No i18N
            error = "CustomerName-" + customerInfo.getProperty("CustomerName");//No i18N
            DistributedLogManager.DISTERR.fail("The CustomerName should have only alphanumeric and underscore('_') characters.. " + error, null);//No I18N
            shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");//No I18N
        }

        // This returns true even when one of the checks above has already started a shutdown;
        // isShuttingDown tells the two cases apart.
        return true;
    }

    /**
     * Writes the central server endpoint details to the NOCServerDetails file
     * and updates the protocol implementation.
     *
     * @param primaryServerPort
     * @param primaryProtocol
     * @param primaryServerName
     * @param standbyServerPort
     * @param standbyProtocol
     * @param standbyServerName
     * @throws Exception
     */
    public void updateNOCServerFile(String primaryServerPort, String primaryProtocol, String primaryServerName, String standbyServerPort, String standbyProtocol, String standbyServerName) throws Exception {
        // The order is: XML file first, then the InitImpl property, then the in-memory values,
        // then the DB. A failure at one step leaves the earlier steps already applied.
        try {
            File file = new File(fileName);
            Element root = XmlParseUtil.getXmlDocument(file);
            root.normalize();
            Element ch = XmlParseUtil.getFirstChild(root);

            ch.setAttribute("NOCServerName", primaryServerName);

            ch.setAttribute("NOCServerPort", primaryServerPort);
            // The standby attributes are written only when a standby name is already configured in
            // nocProps, whatever standby arguments are passed.
            if (nocProps.get("StandByNOCServerName") != null && !((String) nocProps.get("StandByNOCServerName")).trim().equals("")) {//No I18N
                ch.setAttribute("StandByNOCServerName", standbyServerName);
                ch.setAttribute("StandByNOCServerPort", standbyServerPort);
            }
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");//No i18N
            // The file is written with the fixed DTD name and ISO-8859-1, whereas saveFile writes
            // UTF-8.
            trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "NOCServerDetails.dtd");//No i18N
            trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");//No i18N
            DOMSource domSource = new DOMSource(root);
            StreamResult result = new StreamResult(new File(fileName));
            trans.transform(domSource, result);
            // A primary protocol of "http", in any case, selects the HTTP init class; every other
            // value selects HTTPS.
            if (!SPPCommParser.getInstance().editInitImpl(primaryProtocol.equalsIgnoreCase("http") ? "com.me.opmanager.extranet.remote.communication.http.probe.HTTPProbeCommInit" : "com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")) {//No i18N
                // If InitImpl cannot be edited, nocProps and the DB keep their old values, but the
                // file has already been rewritten.
                throw new Exception();
            }
            // Only the primary values are copied into nocProps; the standby entries keep their
            // current values.
            nocProps.put("NOCServerName", primaryServerName);
            nocProps.put("NOCServerPort", primaryServerPort);
            nocProps.put("NOCProtocol", primaryProtocol);
            updateDBFromFile(nocProps);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Exception occured during updating central configurations in files", null);//No I18N
            throw e;
        }
    }

    /**
     * For checking that the properties mentioned in the NOCServerDetails.xml
     * file is errorneous or not at the time of server startup.
     *
     * @return
     */
    public Properties checkStartupNocProperties() {
        // Unlike checkNOCProperties, this reports only the first problem found and shuts nothing
        // down. An empty ErrorMessage means every check passed.
        Properties p = new Properties();
        String nsp = (String) nocProps.get("NOCServerPort");//No i18N
        String errorMessage = "";
        //Check for NOCServerName
        if (getNOCServerName().equals("")) {//No i18N
            errorMessage = "The NOCServerName may be misconfigured.";//No i18N            
            p.setProperty("ErrorMessage", errorMessage);//No i18N
            return p;
        }
        //Check for NOCServerPort
        try {
            // A port of zero or below passes here; only a non-numeric port is reported.
            Integer.parseInt(nsp);
        } catch (NumberFormatException nfe) {
            errorMessage = "The NOCServerPort may be misconfigured";//No I18N
            p.setProperty("ErrorMessage", errorMessage);//No i18N
            return p;
        }

        //Check for RegionID
        if (getRegionID().equals("")) {//No i18N           
            errorMessage = "The DMS ID may be misconfigured.";//No i18N
            p.setProperty("ErrorMessage", errorMessage);//No i18N
            return p;
        }
        if (getRegionID().equalsIgnoreCase("DEFAULTDMS")) {//No i18N
            errorMessage = "DEFAULTDMS is a reserved word.";//No i18N
            p.setProperty("ErrorMessage", errorMessage);//No i18N
            return p;
        }

        if (!checkString(getRegionID())) {
            errorMessage = "The DMS ID should have only alphanumeric and underscore('_') characters.";//No i18N
            p.setProperty("ErrorMessage", errorMessage);//No i18N
            return p;
        }
        if (getRegionID().length() > 15) {
            errorMessage = "Number of Characters in the DMS ID should not exceed 15.";//No i18N
            p.setProperty("ErrorMessage", errorMessage);//No i18N
            return p;
        }
        p.setProperty("ErrorMessage", errorMessage);
        return p;
    }

    /**
     * Returns the DTD name.
     *
     * @param fileName
     * @return String
     */
    private String getDTDName(String fileName) {
        // Only the file name is kept: "dtd/NOCServerDetails.dtd" gives "NOCServerDetails.dtd". A
        // backslash is tried only when there is no '/', and a name with neither is returned
        // unchanged.
        int index = fileName.lastIndexOf("/");//No i18N
        if (index < 0) {
            index = fileName.lastIndexOf("\\");//No i18N
        }
        if (index >= 0) {
            fileName = fileName.substring(index + 1);
        }
        return fileName;
    }

    /**
     * Method to get the shutdown status of the Region stored in the
     * TOPOUSERPROPS table.
     *
     * @param regName
     * @return
     */
    private String checkForRegionStatus(String regName) {
        // The last PROPVAL row wins. A query failure is treated as "not removed", so startup
        // continues.
        String shutdown = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String query = "select PROPVAL from TOPOUSERPROPS where PROPNAME='shutdown' AND NAME= ?";//No i18N
            ps = NmsUtil.relapi.getConnection().prepareStatement(query);
            ps.setString(1, regName);
            rs = ps.executeQuery();
            while (rs.next()) {
                shutdown = rs.getString("PROPVAL");//No i18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                }
            }
        }
        // "true", in any case, means the region has been removed. The returned text becomes the
        // shutdown message.
        if (shutdown != null && shutdown.equalsIgnoreCase("true")) {
            return NmsUtil.GetString("DMS is already removed from Central Server.\nPlease reinitialize and restart the DMS.");
        }
        return null;
    }

    /**
     * @return the NOCProtocol to our NOCServer.
     */
    public String getNOCProtocol() {
        return (String) nocProps.get("NOCProtocol");
    }

    public String getStandbyNOCProtocol() {
        return (String) nocProps.get("StandbyNOCProtocol");
    }

    /**
     *
     * @param nocProtocol
     */
    public void setNOCProtocol(String nocProtocol) {
        nocProps.put("NOCProtocol", nocProtocol);
    }

    /**
     *
     * @param standbyNocProtocol
     */
    public void setStandbyNOCProtocol(String standbyNocProtocol) {
        nocProps.put("StandbyNOCProtocol", standbyNocProtocol);
    }

    /**
     * @return the nocServerName to which the NOCServer will connect.
     */
    public String getNOCServerName() {
        return (String) nocProps.get("NOCServerName");
    }

    /**
     * @return the NOCServerPort to which the NOCServer will connect.
     */
    public int getNOCServerPort() {
        // This throws NumberFormatException on a non-numeric value, whereas the interval getters
        // fall back to 0.
        return Integer.parseInt((String) nocProps.get("NOCServerPort"));
    }

    /**
     * @return the RegionID of the DMS.
     */
    public String getRegionID() {
        return (String) nocProps.get("RegionID");
    }

    /**
     *
     * @return region display name
     */
    public String getRegionDisplayName() {
        return OpmeeHandler.getInstance().getProbeDisplayName(getRegionID());
    }

    /**
     * @return the getStandByNOCServerName of the NOCServer.
     */
    public String getStandByNOCServerName() {
        return (String) nocProps.get("StandByNOCServerName");
    }

    /**
     * @return the getStandByNOCServerPort of the NOCServer.
     */
    public int getStandByNOCServerPort() {
        return Integer.parseInt((String) nocProps.get("StandByNOCServerPort"));
    }

    /**
     * @return the SwitchOverInterval of the NOCServer.
     */
    public int getSwitchOverInterval() {
        // A non-numeric or missing-as-empty value gives 0.
        int switchOverInt = 0;
        try {
            switchOverInt = Integer.parseInt((String) nocProps.get("SwitchOverInterval"));
        } catch (NumberFormatException e) {
        }
        return switchOverInt;
    }

    /**
     * @return Returs the number of times the DMS tries to connect to the NOC
     * server, when establishing a connection.
     */
    public int getRetries() {
        int retries = 0;
        try {
            retries = Integer.parseInt((String) nocProps.get("Retries"));
        } catch (NumberFormatException e) {
        }
        return retries;
    }

    /**
     * @return the time interval after which the DMS tries to reconnect to the
     * NOC server.
     */
    public int getReEstablishInterval() {
        int interval = 0;
        try {
            interval = Integer.parseInt((String) nocProps.get("ReEstablishInterval"));
        } catch (NumberFormatException e) {
        }
        return interval;
    }

    /**
     * This method set's the nocServerName to the specified value.
     *
     * @param serverName - The name of the NOCServer.
     */
    public void setNOCServerName(String serverName) {
        nocProps.put("NOCServerName", serverName);
    }

    /**
     * This method set's the port to the specified value.
     *
     * @param port - Port to which the server will be listening.
     */
    public void setNOCServerPort(int port) {
        nocProps.put("NOCServerPort", port + "");
    }

    /**
     * This method set's the getStandByNOCServerName to the specified value.
     *
     * @param serverName
     */
    public void setStandByNOCServerName(String serverName) {
        nocProps.put("StandByNOCServerName", serverName);
    }

    /**
     * This method set's the getStandByNOCServerPort to the specified value.
     *
     * @param port
     */
    public void setStandByNOCServerPort(int port) {
        nocProps.put("StandByNOCServerPort", port + "");
    }

    /**
     * This method set's the SwitchOverInterval to the specified value.
     *
     * @param interval
     */
    public void setSwitchOverInterval(int interval) {
        nocProps.put("SwitchOverInterval", interval + "");
    }

    /**
     * This method set's the Retries to the specified value.
     *
     * @param retries
     */
    public void setRetries(int retries) {
        nocProps.put("Retries", retries + "");
    }

    /**
     * This method set's the ReEstablishInterval to the specified value.
     *
     * @param reEstablishInterval
     */
    public void setReEstablishInterval(int reEstablishInterval) {
        nocProps.put("ReEstablishInterval", reEstablishInterval + "");
    }

    /**
     * Sends the DataObject.
     *
     * @param dataObject - Object to be sent.
     * @param notificationType - Notification type.
     * @return boolean - true (If data was sent) or false.
     */
    public boolean sendData(DataObject dataObject, int notificationType) {
        // The default priority is 3.
        return sendData(dataObject, notificationType, 3);
    }

    /**
     * Sends the DataObject.
     *
     * @param dataObject - Object to be sent.
     * @param notificationType - Notification type.
     * @param priority - indicates the priority of DataObject.
     * @return boolean - true (If data was sent) or false.
     */
    public boolean sendData(DataObject dataObject, int notificationType, int priority) {
        // The session is keyed by the current primary name and port, so after setNOCServerName or
        // setNOCServerPort the next call uses a different key.
        SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(getNOCServerName(), getNOCServerPort());
        return session.sendDataToPeer(dataObject, notificationType, priority);
    }

    /**
     * Sends the File specified by filePath to the peer.This method connects to
     * the NOC server.
     *
     * @param fileName - The source from where the file is to be sent.
     * @param notificationType - Notification type.
     * @param priority - The priority of the file.
     * @return boolean value indicating success of the transfer
     */
    public boolean sendFile(String fileName, int notificationType, int priority) {
        SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(getNOCServerName(), getNOCServerPort());
        return session.sendFileToPeer(fileName, notificationType, priority);
    }

    /**
     * Sends the given files to the peer.
     *
     * @param files - The files to be sent.
     * @param notificationType - Notification type.
     * @param priority - The priority of the file.
     */
    public boolean sendFiles(Vector<String> files, int notificationType, int priority) {
        SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(getNOCServerName(), getNOCServerPort());
        return session.sendFilesToPeer(files, notificationType, priority);
    }

    /**
     * Registers to receive the receiveNotUncompressedData and receiveData
     * methods in the listener and performs action based on the notification
     * type.
     *
     * @param notificationType - Notification type
     * @param listener - Reference to the module listener on which the update is
     * to be given.
     * @return boolean value indicating success of the registration
     */
    public boolean registerForNotification(int notificationType, ModuleListener listener) throws Exception {
        SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(getNOCServerName(), getNOCServerPort());
        session.registerForNotification(notificationType, listener);
        // This returns true whenever registerForNotification does not throw.
        return true;
    }

    /**
     * DeRegisters to receive the receiveNotUncompressedData and receiveData
     * methods in the listener and performs action based on the notification
     * type.
     *
     * @param notificationType - Notification type.
     */
    public void deRegister(int notificationType) {
        SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(getNOCServerName(), getNOCServerPort());
        if (session != null) {
            session.deRegister(notificationType);
        }
    }

    /**
     * Updates the associated connection details of Communication
     */
    public void update() {
        // The XML path reloads the file, which recreates both Properties objects, then inserts the
        // values into the DB.
        if (isNocInDB()) {
            populateFromDB(); //reading values from DB
        } else {
            loadNOCServerXml();
            populateFromFile(nocProps); // reading values from XML
        }
    }

    /**
     *
     * @param dataObject
     * @return
     */
    public boolean publish(DataObject dataObject) {
        return SPPRegionalHandler.getInstance().publish(getNOCServerName(), getNOCServerPort(), dataObject);
    }

    /**
     * Gets the session to the NOC server and returns whether the ID request
     * is over.
     */
    public boolean isRegionRegistered() {
        // getSession is called only for its side effect, using warmStart. The answer comes from
        // the static ID_REQUEST_OVER flag.
        SPPRegionalHandler.getInstance().getSession(getNOCServerName(), getNOCServerPort(), warmStart);
        return SPPRegionalSession.ID_REQUEST_OVER;
    }

    public void updateSession() {
        SPPRegionalHandler.getInstance().updateSession(getNOCServerName(), getNOCServerPort(), getStandByNOCServerName(), getStandByNOCServerPort());
    }

    public Properties getCustomerInfo() {
        return customerInfo;
    }

    public void shutDownRegion(String message) {
        // Exit ID 0 is used when none is given.
        shutDownRegion(message, 0);
    }

    public void shutDownRegion(String message, int exitID) {
        // This flag lets only the first call start an InvalidConfig thread. Later calls, with any
        // message or exit ID, do nothing.
        if (!shutDown) {
            shutDown = true;
            new InvalidConfig(message, exitID);
        }
    }

    /** True once shutDownRegion has been called. */
    public boolean isShuttingDown() {
        return shutDown;
    }

    public void shutDownRegion(String message, int exitID, String check) {
        // Check and Error are stored before the shutdown starts. The caller then blocks for 5
        // seconds.
        LOGGER.log(Level.INFO, "Probe Startup Check failed. shuting down due to Error {0} . Refer Distout/Disterr logs", message);
        Properties prop = new Properties();
        prop.setProperty("Check", check);//No I18N
        prop.setProperty("Error", message);//No I18N

        try (OutputStream output = new FileOutputStream(FileConstants.EE_ERROR_PROPERTIES)) {
            prop.store(output, null);
            shutDownRegion(message, exitID);
            Thread.sleep(5000);
        } catch (Exception io) {
            io.printStackTrace();
            // If the file cannot be written, the shutdown still starts, but without the sleep.
            shutDownRegion(message, exitID);
        }
    }

    /**
     * Character.isLetterOrDigit accepts Unicode letters and digits; '_' and space are also
     * allowed, and an empty string passes. "DMS_01" passes and "DMS-01" fails.
     */
    private boolean checkString(String validate) {
        for (int i = 0; i < validate.length(); i++) {
            char ch = validate.charAt(i);
            Character c = null;
            if (!Character.isLetterOrDigit(ch)) {
                c = new Character(ch);
                if (!((c.toString()).equals("_") || c.toString().equals(" "))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This thread logs the message, prints it to stderr, and shuts the server down with the given
     * exit ID.
     */
    private class InvalidConfig extends Thread {

        String errorMessage = null;
        int exitID = 0;

        public InvalidConfig(String message, int id) {
            errorMessage = message;
            exitID = id;
            // The thread starts from the constructor, so creating an instance is enough to begin
            // the shutdown.
            start();
        }

        @Override
        public void run() {
            DistributedLogManager.DISTERR.fail(errorMessage, null);
            System.err.println(errorMessage);
            new ShutDownServer().shutDownNMSServer(true, exitID);
        }
    }
    /**
     * This is held in memory only and is separate from the startID attribute that loadNOCServerXml
     * stores in customerInfo.
     */
    long startID = 0L;

    public void setStartID(long startID) {
        this.startID = startID;
    }

    public long getStartID() {
        return startID;
    }

    public boolean isFreshStart() {
        return !warmStart;
    }

    /**
     * The file is written with UTF-8 and the fixed DTD name. Errors are printed, not thrown.
     */
    public void saveFile(Element root) {
        try {
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");//No i18N
            trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "NOCServerDetails.dtd");//No i18N
            trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");//No i18N
            DOMSource domSource = new DOMSource(root);
            StreamResult result = new StreamResult(new File(fileName).toURI().getPath());            
            trans.transform(domSource, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateNOCDetails(String tagName, String elementName, String elementValue) {
        updateNOCDetails(tagName, elementName, elementValue, "Add");//No i18N
    }

    /**
     * The change applies to every element named tagName. "Delete" removes the attribute; any other
     * operation adds it or overwrites it.
     */
    public void updateNOCDetails(String tagName, String elementName, String elementValue, String operation) {
        try {
            File file = new File(fileName);
            Element root = XmlParseUtil.getXmlDocument(file);
            if (root != null) {
                NodeList list = root.getElementsByTagName(tagName);
                int len = list.getLength();
                for (int i = 0; i < len; i++) {
                    Node node = list.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        NamedNodeMap nnm = node.getAttributes();
                        Node element = nnm.getNamedItem(elementName);
                        if (operation.equals("Delete")) { //No i18N
                            if (element != null) {
                                ((Element) node).removeAttribute(elementName);
                            }
                        } else {
                            if (element == null) {
                                ((Element) node).setAttribute(elementName, elementValue);
                            } else {
                                element.setNodeValue(elementValue);
                            }
                        }
                    }
                }
                // The file is saved even when no element matched.
                saveFile(root);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getArchiveDataDir() {
        return NOCServerCommAPI.dataDirName;
    }

    public void copyAndSendHPFile(String srcFileName, String tableName, int notificationType, int priority) {
        // The copy is named "HP_<table>,<millis>", for example "HP_Interface,1234". Only that bare
        // name is queued, not the archive path.
        String destFile = "HP_"+tableName+","+System.currentTimeMillis();//No I18N
        FileUtil.copyFile(srcFileName, getInstance().getArchiveDataDir() + File.separator + destFile);
        Vector<String> files = new Vector<>();
        files.add(destFile);
        sendFiles(files, notificationType, priority);
    }

    public void copyAndSendHPFiles(Map<String,List<String>> tablesVsFiles, int notificationType, int priority) {
        Vector<String> files = new Vector<>();
        for(Map.Entry<String,List<String>> entry:tablesVsFiles.entrySet()){
            for(String srcFile:entry.getValue()){
                // The files.size() suffix keeps names apart within one call when the clock has not
                // moved. A second file in the same millisecond becomes "HP_T,1234,1".
                String destFile = "HP_"+entry.getKey()+","+System.currentTimeMillis()+","+files.size();//No I18N
                FileUtil.copyFile(srcFile, getInstance().getArchiveDataDir() + File.separator + destFile);
                files.add(destFile);
            }
        }
        // All copies go out in one sendFiles call. An empty map sends an empty list.
        sendFiles(files, notificationType, priority);
    }
}
