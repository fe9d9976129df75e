/*
 * Serves the startup data download: it reads a list of table names from download-do.conf in the
 * conf directory and, on request, packs the rows of those tables into one transfer DataObject.
 * Added to those rows are UVHValues rows for the same names, selected ConfFile rows and interface
 * template rows. The constructor runs only once, on the first getInstance call, and it fills
 * either tableNames or error. constructDO reads both of these fields to decide whether to query or
 * to return an XML error element.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

public class StartUpDownloadHandler 
{
    /**
     * Single shared instance, created lazily inside the synchronized getInstance.
     */
    private static StartUpDownloadHandler instance;
    
    /**
     * Names in file order, with duplicates kept. Stays null only when the conf file is missing. If
     * reading fails partway, it keeps the names read so far, and constructDO still queries those.
     */
    private List<String> tableNames;
    
    /**
     * Set by the constructor or by constructDO and never reset here. When constructDO has no data
     * to return and this is set, the message goes back as an XML element.
     */
    private String error=null;
    
    private StartUpDownloadHandler()
    {
        String fileLoc = FileConstants.CONF_DIR + "download-do.conf";
        File file = new File(fileLoc);
        // A missing file leaves tableNames null, so constructDO skips every query and returns the
        // error element.
        if(!file.exists()){
            error = "Error : The file download-do.conf file is not present under conf directory. Fix this and restart the Central Server.";
            DistributedLogManager.DISTERR.log(error,1);
            return;
        }
        tableNames = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file))))
        {

            String line = null;
            while((line=br.readLine())!=null)
            {
            	// Lines are trimmed first, so an indented line such as "  # note" still counts as
            	// a comment and is skipped, as are blank lines.
            	line = line.trim();
                if(!line.trim().equals("") && !line.startsWith("#")){
                	
                    tableNames.add(line);
                }
            }
            
            // On the MSP edition, three monitor tables are appended after the configured names,
            // even if the file already lists them.
            if(NmsUtil.isMSPEdition)
            {
            	// MSP edition also transfers the file and folder monitor tables
               tableNames.add("filemonitors");
               tableNames.add("filemonitortemplates");
               tableNames.add("foldermonitors");
            }
            
            DistributedLogManager.DISTERR.log("DOs to be transfered to probe : "+tableNames,4);
        }catch(Exception e){
            error = "Error while parsing download-do.conf file : "+ e.getMessage() ;
            DistributedLogManager.DISTERR.fail(error,e);
        }
    }
    
    /**
     * Synchronized so that concurrent first callers still build, and read the conf file, only
     * once.
     */
    public static synchronized StartUpDownloadHandler getInstance(){
        if(instance==null)
            instance = new StartUpDownloadHandler();
        return instance;
    }
    
    /**
     * Returns the packed data when the queries succeed, the error element when the file was
     * missing or a query failed, and null only if neither the list nor an error is present.
     */
    public DataObject constructDO()
    {
        try
        {
            if(tableNames!=null)
            {
               com.adventnet.persistence.DataObject dObj = new WritableDataObject();
                // Selects the UVHValues rows whose TABLE_NAME is compared against the whole
                // configured list in one criteria.
                Criteria uvhCriteria = new Criteria(new Column("UVHValues", "TABLE_NAME") , tableNames.toArray() , 8);
                com.adventnet.persistence.DataObject uvhDO = DataAccess.get("UVHValues", uvhCriteria);
                dObj.append(uvhDO);
                
                Iterator<String> tblNameItr = tableNames.iterator();
                
                while(tblNameItr.hasNext())
                {
                    String tableName = tblNameItr.next();
                    // Each listed table is fetched with no row given and appended in list order,
                    // so one bad table name aborts the whole build.
                    dObj.append(DataAccess.get(tableName, (Row)null));
                }
                
                // Config-file rows and interface templates are appended after the table data, into
                // the same object.
                appendConfFileDO(dObj);
                appendInterfaceTemplateDO(dObj);
                
                DistributedLogManager.DISTOUT.log("StartUPDownloadHandler.constructDO() -- dObj ---> "+dObj, 3);
                // Converts the persistence DataObject into the communication framework's
                // DataObject.
                return DataObjectUtil.getDataObject(dObj);
            }
        }catch(Exception e)
        {
            // Recording the failure here makes the block below return the error element instead of
            // null.
            error = "Error while Creating DO from the tables defined in download-do.conf file.: "+ e.getMessage() ;
            DistributedLogManager.DISTERR.fail(error,e);
        }
        if(error!=null)
        {
            // The message is stored under the key "Error", turned into an element named Error, and
            // wrapped in a document element for transfer.
            Properties errorProps = new Properties();
            errorProps.setProperty("Error", error);
            Element elt = XmlParseUtil.createNodeFromProperties(errorProps, "Error");
            Element element = XmlParseUtil.createDocElement(elt);
            return DataObjectUtil.getDataObject(element);
        }
        return null;
    }
    
    /**
     * Selects every ConfFile column for rows whose URL matches one of 13 fixed paths under
     * conf/OpManager/do, sorted on FILEID with the sort flag set to true.
     */
    private void appendConfFileDO(com.adventnet.persistence.DataObject obj) 
    throws DataAccessException, QueryConstructionException  
    {
    	SelectQuery query = new SelectQueryImpl(new Table("ConfFile"));
    	query.addSelectColumn(new Column("ConfFile", "*"));
    	
    	// To send another config file, chain one more or() with a URL criteria that uses the same
    	// comparator code.
    	Criteria crit = new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/CustomFieldType.xml", 		11).or( 
    			new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/GraphInfoData.xml", 				11)).or(
    					new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/criteriaoptions.xml", 			11)).or(
    							new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/WMIData.xml", 					11)).or(
    									new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/ApplicationServices.xml", 		11)).or(
    											new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/IntfTemplateDefinition.xml", 	11)).or(
    													new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/SysLogRules.xml", 				11)).or(
    															 new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/ScriptMonitor.xml", 				11)).or(
    															new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/ProcessTemplates.xml", 			11)).or(
    	    															new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/TrapProcessorDetails.xml", 	11)).or(		
    	    	    														new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/GraphInfoData_Storage.xml", 	11)).or(		
    	    	    														new Criteria(	new Column("ConfFile", "URL"), "conf/OpManager/do/GraphAlternativeOIDs.xml", 	11)).or(new Criteria(
    	    	    														new Column("ConfFile", "URL"), "conf/OpManager/do/IPMIMonitoring.xml", 	11)
    	    	    														);
    	query.setCriteria(crit);
    	
    	SortColumn sort = new SortColumn(new Column("ConfFile", "FILEID"), true);
    	query.addSortColumn(sort);
    	
    	com.adventnet.persistence.DataObject dataObject = DataAccess.get(query);
    	obj.append(dataObject);
    }

    /**
     * Starts from InterfaceIDMapper and joins five template tables: the definition template on ID
     * to TYPEID, and the other four on ID to ID. All columns of all six tables are selected.
     */
    private void appendInterfaceTemplateDO(com.adventnet.persistence.DataObject obj) 
    throws DataAccessException 
    {
    	SelectQuery query = new SelectQueryImpl(new Table("InterfaceIDMapper","InterfaceIDMapper"));
    	query.addSelectColumn(new Column("InterfaceIDMapper", "*"));
    	query.addSelectColumn(new Column("InterfaceDefinitionTemplate", "*"));
    	query.addSelectColumn(new Column("IntfMonitorValues", "*"));
    	query.addSelectColumn(new Column("IntfTempUtilThreshold", "*"));
    	query.addSelectColumn(new Column("IntfTempErrorThreshold", "*"));
    	query.addSelectColumn(new Column("IntfTempDiscThreshold","*"));
    	
    	Join join=  new Join("InterfaceIDMapper", "InterfaceDefinitionTemplate", new String[]{"ID"},  new String[]{"TYPEID"}, 1);
    	Join join1= new Join("InterfaceIDMapper", "IntfMonitorValues", new String[]{"ID"},  new String[]{"ID"}, 1);
    	Join join2= new Join("InterfaceIDMapper", "IntfTempUtilThreshold", new String[]{"ID"},  new String[]{"ID"}, 1);
    	Join join3= new Join("InterfaceIDMapper", "IntfTempErrorThreshold", new String[]{"ID"},  new String[]{"ID"}, 1);
    	Join join4= new Join("InterfaceIDMapper", "IntfTempDiscThreshold", new String[]{"ID"},  new String[]{"ID"}, 1);
    	query.addJoin(join);
    	query.addJoin(join1);
    	query.addJoin(join2);
    	query.addJoin(join3);
    	query.addJoin(join4);
    	
    	// Two TYPEID criteria, each given a pair of Long values, are combined with or. Templates
    	// outside them are not sent.
    	Criteria crit = new Criteria(new Column("InterfaceDefinitionTemplate", "TYPEID"), new Long[] { 1L, 272L }, 14);
    	crit = crit.or(new Criteria(new Column("InterfaceDefinitionTemplate", "TYPEID"), new Long[] { 277L, 296L }, 14));
    	query.setCriteria(crit);
    	
    	try {
    		// The SQL is rendered for the log inside its own try, so a rendering failure cannot
    		// stop the fetch below.
    		DistributedLogManager.DISTOUT.log("StartUPDownloadHandler.appendInterfaceTemplateDO() -- query ---> "+RelationalAPI.getInstance().getSelectSQL(query), 3);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	obj.append(DataAccess.get(query));
	}
}
