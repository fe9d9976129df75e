/*
 * Moves a one-time startup data dump from a central server to a probe, and both ends of the
 * exchange live here. On the probe, populateDOFromCS sends an XML request and then polls two
 * volatile flags. setRequest hands the reply map to updateDBWithDownloadedData, which writes the
 * XML files, updates the database and then sets one of those flags. On the central side,
 * getDataForProbe builds the reply map from the table list in the startup download conf file,
 * sorted table rows, the dynamic device template XML, parser XML files and the base build number.
 * When that build number falls in a fixed range, it also adds per-column row maps.
 */
package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.ncm.devicemgmt.devicetemplate.DeviceTemplateMgr;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.ncm.fw.NCMDataTransferID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NCMEEStartupDownloadListener implements ModuleListener
{

    /**
     * Attribute name under which the probe's region ID is placed on the request root element.
     */
    private static final String REGION_ID_STRING = "regionID";

    /**
     * Keys of the map that getDataForProbe fills and updateDBWithDownloadedData reads back; both
     * sides must use the same strings.
     */
    public static final String DYNAMIC_DT_DATA_STRING = "dynamicDTFile";

    public static final String PARSER_FILES_DATA_STRING = "parserFiles";

    public static final String DATA_OBJECT_STRING = "dObj";

    public static final String COLUMN_REORDER_TABLES_STRING = "COLUMN_REORDER_TABLES";

    /**
     * Tables that getDataForProbe leaves out of the dump when NCMEEUtil reports a non-enterprise
     * edition.
     */
    public static final List<String> SKIP_TABLE_FOR_OPM = Arrays.asList("NCMDeviceGroup", "NCMComplianceRule", "NCMCompRuleCriteria", "NCMCompRuleGroup", "NCMRuleGroupToRuleMap", "NCMCompliancePolicy", "NCMPolicyToRuleGrpMap", "NCMPolicyDGMap");
    
   //Tables left out of the regular dump and sent column by column when the central build needs column reorder
    public static final List<String> SKIP_TABLE_FOR_PARTICULAR_VERSION = Arrays.asList("DeviceRESTOperation", "FortiOSRESTSchemaMapping", "DeviceRESTOPAction","DeviceRESTMKeyObject","DeviceRESTOPParamGroup","DeviceRESTOPParams","DeviceRESTParamOptions","DeviceRESTParamDetails","DeviceRESTParamDS","DeviceRESTCLIContent");
    
    /**
     * Inclusive bounds checked by isColumnReorderIsNeeded: build 125445 or 125459 qualifies, but
     * 125460 does not.
     */
    public static final int STARTING_VERSION_FOR_COL_REORDER = 125445;
    public static final int ENDING_VERSION_FOR_COL_REORDER = 125459;

    /**
     * Lazily created by getInstance and set back to null by shutDown.
     */
    private static NCMEEStartupDownloadListener instance = null;
    /**
     * Written by updateDBWithDownloadedData and read by the polling loop in populateDOFromCS,
     * possibly on another thread, hence volatile. Nothing here clears them, so only a new instance
     * after shutDown starts with both false.
     */
    private volatile boolean dataPopulated = false;
    private volatile boolean dataFailed = false;

    /**
     * Creating the singleton also subscribes it for startup download notifications, so getInstance
     * is the only way an instance comes into being.
     */
    private NCMEEStartupDownloadListener()
    {
        this.registerForResponse();
    }

    /**
     * Synchronized so that concurrent first calls build and register only one instance.
     */
    public static synchronized NCMEEStartupDownloadListener getInstance()
    {
        if (NCMEEStartupDownloadListener.instance == null) {
            NCMEEStartupDownloadListener.instance = new NCMEEStartupDownloadListener();
        }
        return NCMEEStartupDownloadListener.instance;
    }

    /**
     * A failed registration is only printed; the instance is still created and returned.
     */
    private void registerForResponse()
    {
        try {
            NOCServerCommAPI.getInstance().registerForNotification(NCMDataTransferID.NCM_START_UP_DOWNLOAD, this);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the caller until the reply is fully applied or has failed. Returns true only when
     * updateDBWithDownloadedData finished without an exception. Returns false if both sends fail,
     * the update throws, or the thread is interrupted.
     */
    public boolean populateDOFromCS()
    {
        DistributedLogManager.DISTOUT.log("Request for Startup Dump received from Mickey Init", 3);
        final Document doc = XmlParseUtil.createNewDocument();
        final Element root = doc.createElement("NCMStartUpDownloadRequest");
        root.setAttribute(REGION_ID_STRING, NOCServerCommAPI.getInstance().getRegionID());
        doc.appendChild(root);
        final Element request = doc.createElement("Element");
        request.setAttribute("NCMStartUpDownloadRequest", "true");
        request.setAttribute("warmstart", "false");
        request.setAttribute("notificationType", String.valueOf(NCMDataTransferID.NCM_START_UP_DOWNLOAD));
        root.appendChild(request);
        final DataObject dataObject = DataObjectUtil.getDataObject(root);
        // If the first send reports failure, it is retried once with the last argument set to 1
        // instead of 0.
        boolean sendStatus = NOCServerCommAPI.getInstance().sendData(dataObject, NCMDataTransferID.NCM_START_UP_DOWNLOAD, 0);
        if (!sendStatus) {
            sendStatus = NOCServerCommAPI.getInstance().sendData(dataObject, NCMDataTransferID.NCM_START_UP_DOWNLOAD, 1);
        }
        // Polls once a second with no time limit, and is skipped entirely when sending failed.
        while (sendStatus && !this.dataPopulated && !this.dataFailed) {
            try {
                Thread.sleep(1000L);
            }
            catch (final InterruptedException ex) {
                // Restores the interrupt status for callers and stops waiting; the current
                // dataPopulated value is then returned.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return this.dataPopulated;
    }

    public void setRequest(final DataObject dataObject)
    {
        DistributedLogManager.DISTOUT.log("Dump data received from Central", 3);
        // The payload is expected to be the HashMap produced by getDataForProbe; any other type
        // fails this cast.
        final HashMap<String, Object> reqMap = (HashMap<String, Object>)dataObject.getObjectData();
        this.updateDBWithDownloadedData(reqMap);
    }

    /**
     * Applies the reply in a fixed order: dynamic template file, missing parser files, the
     * database rows, the build number, then the column reorder tables. Parser file errors are
     * caught on their own so the database update still runs. Any other exception stops the
     * remaining steps and sets dataFailed instead of dataPopulated.
     */
    public void updateDBWithDownloadedData(final HashMap<String, Object> reqMap)
    {
        final Document doc = (Document)reqMap.get(DYNAMIC_DT_DATA_STRING);
        final HashMap<String, Document> parserFiles = (HashMap<String, Document>)reqMap.get(PARSER_FILES_DATA_STRING);
        final com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)reqMap.get(DATA_OBJECT_STRING);
        try {
            if (doc != null) {
                // The file is written before populateDynamicDTSchema is called.
                populateDTXMLFile(doc, FileConstants.NCM_DYNAMIC_DT_FILE);
                DeviceTemplateMgr.populateDynamicDTSchema();
            }
            try {
                if (parserFiles != null) {
                    for (final String fileName : parserFiles.keySet()) {
                        final String filePath = FileConstants.NCM_DT_MSG_PARSER_DIR + File.separator + fileName;
                        // File names come from the remote map. Canonical paths stop a name such as
                        // "../x.xml" from being written outside the parser directory.
                        if (!isInsideDirectory(new File(FileConstants.NCM_DT_MSG_PARSER_DIR), new File(filePath))) {
                            DistributedLogManager.DISTERR.log("Skipping parser file outside parser directory : " + fileName, 4);
                            continue;
                        }
                        // Parser files already on disk are kept as they are; only missing ones are
                        // written.
                        if (!new File(filePath).exists()) {
                            populateMsgParserXMLFile(parserFiles.get(fileName), filePath);
                        }
                    }
                }
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
            DataAccess.update(dObj);
            final Integer baseBuildNumber = (Integer)reqMap.get("CENTRAL_BASE_BUILD_NO");
            // If the key is absent, string concatenation of the null Integer stores the text
            // "null".
            SystemProperties.getInstance().put("CENTRAL_BASE_BUILD_NO", baseBuildNumber + "");
            // The key is only present when the sender's build number was inside the reorder range.
            if(reqMap.containsKey(NCMEEStartupDownloadListener.COLUMN_REORDER_TABLES_STRING))
            { 
                this.updateColumnReorderTables((LinkedHashMap<String, List<HashMap<String, Object>>>)reqMap.get(NCMEEStartupDownloadListener.COLUMN_REORDER_TABLES_STRING));
            }
           // Set last so that populateDOFromCS returns true only after every step above has
           // completed.
           dataPopulated = true;
        }
        catch (final Exception e) {
            e.printStackTrace();
            dataFailed = true;
        }
    }

    
    /**
     * The separator is appended so that a sibling sharing a prefix, such as base "/a/parsers" and
     * file "/a/parsers2/x.xml", is not accepted. Canonical paths resolve ".." segments before the
     * comparison.
     */
    private static boolean isInsideDirectory(final File baseDir, final File file) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Rebuilds rows by setting every value by column name, so the receiving table's column
     * positions do not matter. Each table is added in its own data object, so a failure in one
     * table is printed and the next table is still tried. Rows are inserted with add, not updated.
     */
    private void updateColumnReorderTables(LinkedHashMap<String, List<HashMap<String, Object>>> map) {
        for(String table : map.keySet()){
            try{
                 com.adventnet.persistence.DataObject dObj = new WritableDataObject();
                List<HashMap<String, Object>> rows = map.get(table);
                for(HashMap<String, Object> rowData: rows){
                    Row row = new Row(table);
                    for(String columnName : rowData.keySet()){
                        row.set(columnName,rowData.get(columnName));
                    }
                    dObj.addRow(row);
                }
                DataAccess.add(dObj);
            } catch(Exception e){
                e.printStackTrace();
            }
            
        }
        
    }

    /**
     * Writes the DOM with a default Transformer, replacing any existing content at the path.
     */
    public static void populateMsgParserXMLFile(final Document doc, final String path) throws Exception
    {
        final File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }
        final TransformerFactory transformerFactory = TransformerFactory.newInstance();
        final Transformer transformer = transformerFactory.newTransformer();
        final DOMSource source = new DOMSource(doc);
        final StreamResult result = new StreamResult(file);
        transformer.transform(source, result);
    }

    /**
     * The XML is first written to NCMdynamicDTSchema-new.xml under server.dir/conf/ncm and then
     * renamed onto the target. This way the target is replaced by a fully written file rather than
     * filled in place. A write failure throws before the target is touched, apart from being
     * created empty if it was missing.
     */
    public static void populateDTXMLFile(final Document doc, final String path) throws Exception
    {
        final File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }
        final File destFile = new File(System.getProperty("server.dir") + File.separator + "conf" + File.separator + "ncm" + File.separator + "NCMdynamicDTSchema-new.xml");
        if (!transformXMLFile(doc, file, destFile)) {
            throw new IOException("Unable to write " + destFile);
        }
        renameXMLFile(destFile, file);
    }

  

    /**
     * Returns false on any transform exception; only a generic message is logged, not the
     * exception.
     */
    public static boolean transformXMLFile(final Document doc, final File inputFile, final File destFile) {
        boolean isSuccess = true;
        try {
            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            final Transformer transformer = transformerFactory.newTransformer();
            final DOMSource source = new DOMSource(doc);
            final StreamResult result = new StreamResult(destFile);
            transformer.transform(source, result);
        }
        catch (final Exception e) {
            isSuccess = false;
            DistributedLogManager.DISTERR.log("Error while transforming XML file ", 3);
        }
        return isSuccess;
    }

    /**
     * Returns false when the source is missing. Otherwise the destination is deleted first, then
     * renameTo is tried, with Files.move as a fallback. The result is true only when renameTo
     * itself succeeded, so a successful fallback move still returns false.
     */
    public static boolean renameXMLFile(final File inputFile, final File destFile) throws IOException {
        boolean exists = false;
        boolean isSuccess = false;
        try {
            exists = inputFile.exists();
            if (exists) {
                if (destFile.exists()) {
                    destFile.delete();
                }
                if (inputFile.renameTo(destFile)) {
                    isSuccess = true;
                }
                else {
                    isSuccess = false;
                    try {
                        Files.move(inputFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // Logged only after Files.move succeeded without throwing.
                        DistributedLogManager.DISTERR.log("Problem while renaming file using renameTo so trying with Files.move", 4);
                    }
                    catch (final Exception e) {
                        DistributedLogManager.DISTERR.log("Problem while renaming file using Files.move", 4);
                    }
                }
            }
        }
        catch (final Exception e) {
            DistributedLogManager.DISTERR.log("Problem while renaming file", 4);
        }
        return isSuccess;
    }

    /**
     * Builds the reply for a probe. Returns null when the conf file is missing or any step throws.
     * The regionID argument is not read here.
     */
    public static DataObject getDataForProbe(final String regionID) {
        DistributedLogManager.DISTOUT.log("Request for startup dump received from Probe", 3);
        final HashMap<String, Object> reqMap = new HashMap<String, Object>();
        final ArrayList<String> tableNames = getTableNames();
        if (tableNames == null) {
            return null;
        }
        try {
            com.adventnet.persistence.DataObject dObj = new WritableDataObject();
            // Fetches UVHValues rows whose TABLE_NAME is one of the configured tables, joined to
            // ConfFile on FILEID.
            SelectQuery sq = new SelectQueryImpl(new Table("UVHValues"));
            sq.addSelectColumn(new Column("UVHValues", "*"));
            sq.addSelectColumn(new Column("ConfFile", "*"));
            final Criteria uvhCriteria = new Criteria(new Column("UVHValues", "TABLE_NAME"), tableNames.toArray(), 8);
            sq.setCriteria(uvhCriteria);
            sq.addJoin(new Join("UVHValues", "ConfFile", new String[] { "FILEID" }, new String[] { "FILEID" }, 1));
            final com.adventnet.persistence.DataObject uvhDO = DataAccess.get(sq);
            dObj.append(uvhDO);
            int centralBaseBuildNumber = NCMEEUtil.getInstance().getBaseBuildNumber();
            for (String tableName : tableNames) {
                // A table is skipped for a non-enterprise edition if it is in SKIP_TABLE_FOR_OPM.
                // It is also skipped within the reorder build range if it is a REST table; those
                // are sent separately below.
                if ((!NCMEEUtil.getInstance().isEnterpriseEdition() && NCMEEStartupDownloadListener.SKIP_TABLE_FOR_OPM.contains(tableName)) || (isColumnReorderIsNeeded() && SKIP_TABLE_FOR_PARTICULAR_VERSION.contains(tableName))) {
                    continue;
                }
                // Rows are sorted ascending on each primary key column in key order, so every
                // table is appended in a repeatable order. Tables without a primary key keep their
                // fetched order.
                com.adventnet.persistence.DataObject tableDO = DataAccess.get(tableName, (Row)null);
                final PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
                final List<String> columns = pkd.getColumnList();
                if (columns.size() > 0) {
                    final SortColumn[] sortColumns = new SortColumn[columns.size()];
                    for (int i = 0; i < columns.size(); ++i) {
                        sortColumns[i] = new SortColumn(new Column(tableName, columns.get(i)), true);
                    }
                    tableDO.sortRows(tableName, sortColumns);
                }
                dObj.append(tableDO);
            }
            // The template document is only included when the file exists; the receiver skips it
            // when the key is null.
            final File inputFile = new File(FileConstants.NCM_DYNAMIC_DT_FILE);
            if (inputFile.exists()) {
                final Document doc = XmlUtil.parseXML(inputFile);
                reqMap.put(DYNAMIC_DT_DATA_STRING, doc);
            }
            final File parserDir = new File(FileConstants.NCM_DT_MSG_PARSER_DIR);
            final HashMap<String, Document> parserFiles = getParserFiles(parserDir);
            // Always present, possibly as an empty map when the directory is missing or holds no
            // .xml files.
            reqMap.put(PARSER_FILES_DATA_STRING, parserFiles);
            reqMap.put(DATA_OBJECT_STRING, dObj);
            reqMap.put("CENTRAL_BASE_BUILD_NO", centralBaseBuildNumber);
            if(isColumnReorderIsNeeded()){
              LinkedHashMap<String,ArrayList<HashMap<String,Object>>> columnReorderTables = new LinkedHashMap<String,ArrayList<HashMap<String,Object>>>();
                for(String table : SKIP_TABLE_FOR_PARTICULAR_VERSION){ 
                    // The entry is created before the empty check, so each REST table is sent,
                    // with an empty list when it has no rows.
                    columnReorderTables.put(table,new ArrayList<HashMap<String,Object>>());
                    com.adventnet.persistence.DataObject dataObj = DataAccess.get(table, (Criteria)null);
                    if(dataObj == null || dataObj.isEmpty()) continue;
                    final PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey();
                    final List<String> primaryColumns = pkd.getColumnList();
                    if (primaryColumns.size() > 0) {
                        final SortColumn[] sortColumns = new SortColumn[primaryColumns.size()];
                        for (int i = 0; i < primaryColumns.size(); ++i) {
                            sortColumns[i] = new SortColumn(new Column(table, primaryColumns.get(i)), true);
                        }
                        dataObj.sortRows(table, sortColumns);
                    }
                    Iterator<Row> rows = dataObj.getRows(table);
                    while(rows.hasNext()){
                        
                        HashMap<String,Object> columnMap = new HashMap<String,Object>();
                        Row row  = rows.next();
                        List<String> columns = row.getColumns();
                        for(String column: columns){
                            // This stream column is converted to a String, using the platform
                            // default charset, so the map holds plain values.
                            if(table.equalsIgnoreCase("DeviceRESTCLIContent") && column.equalsIgnoreCase("TEMPLATE_CONTENTS")){
                                columnMap.put(column,new String(VersionUtils.getByteArrayFromStream((InputStream) row.get(column))));
                            }else{
                                columnMap.put(column,row.get(column));
                            }
                        }
                        columnReorderTables.get(table).add(columnMap);
                    }
                    
                }
                reqMap.put(NCMEEStartupDownloadListener.COLUMN_REORDER_TABLES_STRING,columnReorderTables);
            }
            return DataObjectUtil.getDataObject(reqMap);
        }
        catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps each top-level file name ending in ".xml" to its parsed document. A parse failure is
     * printed and ends the scan, returning only the files gathered so far.
     */
    public static HashMap<String, Document> getParserFiles(final File dir) {
        final HashMap<String, Document> fileMap = new HashMap<String, Document>();
        try {
            if (dir.exists() && dir.isDirectory()) {
                final File[] files = dir.listFiles();
                for (final File file : files) {
                    if (file.getName().endsWith(".xml")) {
                        fileMap.put(file.getName(), XmlUtil.parseXML(file));
                    }
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return fileMap;
    }

    /**
     * Reads one table name per line, trimmed, skipping blank lines and lines starting with "#";
     * for example, "  Foo  " becomes "Foo". Returns null when the file is missing and the partial
     * list on a read error.
     */
    public static ArrayList<String> getTableNames() {
        final File file = new File(FileConstants.NCMEE_STARTUP_DOWNLOAD_FILE_PATH);
        if (!file.exists()) {
            DistributedLogManager.DISTERR.log("Error : The file startup-download.conf file is not present under conf directory. Fix this and restart the Central Server.", 1);
            return null;
        }
        final ArrayList<String> tableNames = new ArrayList<String>();
        BufferedReader br = null;
        try {
            String line;
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.trim().equals("")) {
                    continue;
                }
                if (line.startsWith("#")) {
                    continue;
                }
                tableNames.add(line);
            }
            DistributedLogManager.DISTERR.log("DOs to be transfered to probe : " + tableNames, 4);
        }
        catch (final Exception e) {
            DistributedLogManager.DISTERR.fail("Error while parsing startup-download.conf file : " + e.getMessage(), e);
            return tableNames;
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (final IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return tableNames;
    }

    /**
     * Same ID that the constructor registers for notifications.
     */
    public int getModuleID() {
        return NCMDataTransferID.NCM_START_UP_DOWNLOAD;
    }

    /**
     * Deregisters and drops the singleton, so the next getInstance registers again with both flags
     * reset.
     */
    public void shutDown() {
        NOCServerCommAPI.getInstance().deRegister(NCMDataTransferID.NCM_START_UP_DOWNLOAD);
        NCMEEStartupDownloadListener.instance = null;
    }
    
    /**
     * Reads the build number afresh on each call, so getDataForProbe checks it each time it calls
     * this.
     */
    public static boolean isColumnReorderIsNeeded(){
       int centralBaseBuildNumber = NCMEEUtil.getInstance().getBaseBuildNumber();
        return (centralBaseBuildNumber >= STARTING_VERSION_FOR_COL_REORDER && centralBaseBuildNumber <= ENDING_VERSION_FOR_COL_REORDER);
    }
}
