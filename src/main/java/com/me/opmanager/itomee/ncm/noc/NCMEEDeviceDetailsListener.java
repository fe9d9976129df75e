/*
 * Receives NCM device-detail notifications for module NCM_DEVICE_DETAILS and applies them to the
 * local database through DataAccess. setRequest reads an Integer operation code from the payload
 * map and hands the map to one handler per operation. Each handler reads RESOURCE_OBJECT_STRING
 * and, for some operations, ADDITIONAL_PARAMETERS_STRING, whose type differs by operation. Most
 * handlers then push a grid refresh. The singleton subscribes to SPPNOCHandler when it is built
 * and unsubscribes in shutDown, which also clears the instance, so a later getInstance builds and
 * registers a new listener.
 */
package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.impl.InventoryRESTApiModule;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.ncmee.NCMEEDataCollector;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.EOLUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.ncm.fw.NCMDataTransferID;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class NCMEEDeviceDetailsListener implements ModuleListener {
	
    /**
     * Keys and sub-keys of the payload map; the sender must use the same strings or the handlers
     * read nulls.
     */
    public static final String OPERATION_TYPE_STRING="OperationType";
    public static final String RESOURCE_OBJECT_STRING="ResourceObject";
    public static final String ADDITIONAL_PARAMETERS_STRING="AdditionalParameters";
    public static final String EOL_ADD_OBJECT_STRING="EOL_ADD_OBJECT";
    public static final String EOL_UPDATE_OBJECT_STRING="EOL_UPDATE_OBJECT";
    public static final String EOL_DELETE_OBJECT_STRING="EOL_DELETE_OBJECT";
    public static final String NOT_EOL_ADD_OBJECT_STRING="NOT_EOL_ADD_OBJECT";
    public static final String NOT_EOL_UPDATE_OBJECT_STRING="NOT_EOL_UPDATE_OBJECT";
    public static final String NOT_EOL_DELETE_OBJECT_STRING="NOT_EOL_DELETE_OBJECT";
    public static final String DEV_EDIT_ADD_OBJECT_STRING = "DEV_EDIT_ADD_OBJECT";
    public static final String DEV_EDIT_UPDATE_OBJECT_STRING = "DEV_EDIT_UPDATE_OBJECT";
    public static final String FILE_CONTENT_STRING = "FILE_CONTENT";
    public static final String IS_ADD_OPERATION = "IS_ADD";
    public static final String SYNC_ID = "SYNC_ID";
    
    /**
     * Operation codes for the OperationType key. A code that has no case in setRequest's switch,
     * such as 4 or 5, matches no case and is dropped without any error.
     */
    public static final int OPERATION_ADD_DEVICE = 1;
    public static final int OPERATION_DELETE_DEVICE = 2;
    public static final int OPERATION_ADD_OR_UPDATE_CRED = 3;
    public static final int OPERATION_EOL_STATUS_UPDATE = 6;
    public static final int OPERATION_ADD_COMPLIANCE_DETAILS = 7;
    public static final int OPERATION_DELETE_COMPLIANCE_DETAILS = 8;
    public static final int OPERATION_LAST_OPERATION_DETAILS = 9;
    public static final int OPERATION_UPDATE_QUERY = 10;
    public static final int OPERATION_UPDATE_SYSOID = 11;
    public static final int OPERATION_EDIT_DEVICE_DETAILS = 12;
    public static final int OPERATION_ADD_NEW_VERSION = 13;
    public static final int OPERATION_SYNC_CALL = 14;

    private static NCMEEDeviceDetailsListener instance = null;
    /**
     * Synchronized so that concurrent first calls create, and therefore register, only one
     * listener.
     */
    public static synchronized NCMEEDeviceDetailsListener getInstance(){
    	if(instance == null){
        	instance = new NCMEEDeviceDetailsListener();
    	}
        return instance;
    }
    
    /**
     * Construction itself subscribes the listener, so getInstance is enough to start receiving
     * notifications.
     */
    private NCMEEDeviceDetailsListener(){
		this.registerForResponse();
	}
   
	/**
	 * A failed registration is only printed, and the listener still exists but gets no
	 * notifications.
	 */
	private void registerForResponse()  {
		try{
    			SPPNOCHandler.getInstance().registerForNotification(NCMDataTransferID.NCM_DEVICE_DETAILS, this);
		} 
		catch(Exception e){e.printStackTrace();}
    }
/**
 * Method is called based on the element of the hashmap sent from the SPP client
 * based on the value of the element present in it the corresponding method is called
 */
	@Override
	public void setRequest(DataObject dataObject) {
		// The region ID is written into the same map the sender supplied, and the add-device and
		// sync handlers later read it back under "regionId" as the probe name.
		HashMap<String,Object> notifyMap =  (HashMap<String,Object>)dataObject.getObjectData();
		
		String regionId = dataObject.getRegionID();
		
		if(regionId != null){
			notifyMap.put("regionId", regionId);
		}
		// OperationType must be present; a missing value fails the unboxing with a
		// NullPointerException before any handler runs.
		int operationType = (Integer)notifyMap.get(OPERATION_TYPE_STRING);
		
		switch(operationType){
			case OPERATION_ADD_DEVICE:
				handleAddDevice(notifyMap);
				break;
			case OPERATION_DELETE_DEVICE:
				handleDeleteDevice(notifyMap);
				break;
			case OPERATION_ADD_OR_UPDATE_CRED:
				handleCredentials(notifyMap);
				break;
			case OPERATION_EOL_STATUS_UPDATE:
				handleEOLStatusUpdate(notifyMap);
				break;
			case OPERATION_ADD_COMPLIANCE_DETAILS:
			case OPERATION_DELETE_COMPLIANCE_DETAILS:
				handleComplianceStatusUpdate(notifyMap, operationType);
				break;
			case OPERATION_LAST_OPERATION_DETAILS:
				handleLastOperationUpdate(notifyMap);
				break;
			// The sender supplies a ready-made UpdateQuery, which is run as is with no further
			// checks.
			case OPERATION_UPDATE_QUERY:
				try{
				UpdateQuery updateQuery = (UpdateQuery)notifyMap.get(RESOURCE_OBJECT_STRING);
				DataAccess.update(updateQuery);
				}
				catch(Exception ex){ex.printStackTrace();}
				break;
			case OPERATION_UPDATE_SYSOID:
				handleSysOIDUpdate(notifyMap);
				break;
			case OPERATION_EDIT_DEVICE_DETAILS:
				handleEditDeviceDetails(notifyMap);
				break;
			case OPERATION_ADD_NEW_VERSION:
				handleNewVersion(notifyMap);
				break;
			case OPERATION_SYNC_CALL:
				handleSyncCall(notifyMap);
				break;
		}
	}
	
	/**
	 * Stores a DataObject from a probe and then acknowledges it by sending the SYNC_ID back to
	 * that probe. IS_ADD chooses insert or update.
	 */
	private void handleSyncCall(HashMap<String,Object> notifyMap)
	{
		long syncID = -1L;
		String probeName = null;
		try
		{
			com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)notifyMap.get(RESOURCE_OBJECT_STRING);
			HashMap<String,Object> additionalMap = (HashMap<String,Object>)notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
			boolean isAdd = (Boolean)additionalMap.get(IS_ADD_OPERATION);
			probeName = (String)notifyMap.get("regionId");
			syncID = (Long)additionalMap.get(SYNC_ID);
			if(isAdd)
			{
				DataAccess.add(dObj);
			}
			else
			{
				DataAccess.update(dObj);
			}
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMDevices", true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Returning here means a failed write is never acknowledged, so the probe does not
			// receive its sync ID.
			return;
		}
		// A separate try, so a failed acknowledgement is only printed and the rows already written
		// stay stored.
		try
		{
			NCMEEDataCollector.getInstance().sendSyncIDBackToProbe(probeName, syncID);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores a new config version. The byte content is attached as a stream to the NCMVersion
	 * FILE_CONTENTS column before the insert.
	 */
	private void handleNewVersion(HashMap<String,Object> notifyMap)
	{
		try
		{
			com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)notifyMap.get(RESOURCE_OBJECT_STRING);
			HashMap<String,Object> map = (HashMap<String,Object>)notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
			byte[] fileContents = (byte[])map.get(FILE_CONTENT_STRING);
			InputStream contentsStream = new ByteArrayInputStream(fileContents);
			dObj.set("NCMVersion", "FILE_CONTENTS", contentsStream);
			DataAccess.add(dObj);
			
			// Runs only after the version insert succeeds, because a DataAccessException from the
			// add skips this block. The NCMConfigFileMaxVersion row matched on FILE_ID then gets
			// the sent MAX_VERSION_ID.
			Long fileID = (Long)map.get("FILE_ID");
			if(fileID != null)
			{
				UpdateQuery query = new UpdateQueryImpl("NCMConfigFileMaxVersion");
				query.setCriteria(new Criteria(new Column("NCMConfigFileMaxVersion", "FILE_ID"), fileID, 0)); 
				query.setUpdateColumn("MAX_VERSION_ID", map.get("MAX_VERSION_ID"));
				DataAccess.update(query);
			}
		}
		catch(DataAccessException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the update object first and then the add object. If the update throws, the add is
	 * skipped.
	 */
	private void handleEditDeviceDetails(HashMap<String,Object> notifyMap)
	{
		try
		{
		HashMap map = (HashMap) notifyMap.get(RESOURCE_OBJECT_STRING);
		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) map.get(DEV_EDIT_UPDATE_OBJECT_STRING);
		DataAccess.update(dObj);
		dObj = (com.adventnet.persistence.DataObject) map.get(DEV_EDIT_ADD_OBJECT_STRING);
		DataAccess.add(dObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The SysOID data arrives only as rows to insert; nothing is updated here.
	 */
	private void handleSysOIDUpdate(HashMap<String,Object> notifyMap)
	{
		try
		{
			com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)notifyMap.get(RESOURCE_OBJECT_STRING);
			DataAccess.add(dObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Here ADDITIONAL_PARAMETERS_STRING holds a plain Boolean, unlike the map used by the sync
	 * call. true means insert and false means update.
	 */
	private void handleLastOperationUpdate(HashMap<String,Object> notifyMap)
	{
		try
		{
			com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)notifyMap.get(RESOURCE_OBJECT_STRING);
			boolean isAdd = (Boolean) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
			if(isAdd)
			{
				DataAccess.add(dObj);
			}
			else
			{
				DataAccess.update(dObj);
			}
		        NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMDevices", true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * For an add, the row is upserted. It looks up the stored NCMResourceCompStatus row matching
	 * compRow. If one exists, its values are overwritten; otherwise compRow is inserted. For a
	 * delete, the row is removed directly.
	 */
	private void handleComplianceStatusUpdate(HashMap<String,Object> notifyMap, int operationType){
		try
		{
		Row compRow = (Row)notifyMap.get(RESOURCE_OBJECT_STRING);
		if(operationType == OPERATION_ADD_COMPLIANCE_DETAILS){
			com.adventnet.persistence.DataObject dObj = DataAccess.get("NCMResourceCompStatus", compRow);
			if(dObj.containsTable("NCMResourceCompStatus")){
				Row storedRow = dObj.getFirstRow("NCMResourceCompStatus");
				// Copies every column that compRow.getColumns() reports onto the stored row. For
				// example, a new compliance status value replaces the stored one while the stored
				// row object is kept.
				for(Object column : compRow.getColumns()){
					String columnName = (String)column;
					storedRow.set(columnName, compRow.get(columnName));
				}
				dObj.updateRow(storedRow);
				DataAccess.update(dObj);
			}
			else{
				dObj.addRow(compRow);
				DataAccess.add(dObj);
			}
		}
		else if(operationType == OPERATION_DELETE_COMPLIANCE_DETAILS){
			DataAccess.delete(compRow);
		}
                NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "ManagedStateHolder", false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies up to six optional DataObjects in a fixed order: the two delete sets (persisted
	 * through update), then EOL add and update, then not-EOL add and update. Each has its own try,
	 * so one failure does not stop the rest, and a missing key is skipped.
	 */
	private void handleEOLStatusUpdate(HashMap<String,Object> notifyMap){
		HashMap<String,Object> map = (HashMap<String,Object>) notifyMap.get(RESOURCE_OBJECT_STRING);
		com.adventnet.persistence.DataObject dObj = null;
		try
		{
			dObj = (com.adventnet.persistence.DataObject) map.get(EOL_DELETE_OBJECT_STRING);
			if(dObj != null){
				DataAccess.update(dObj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			dObj = (com.adventnet.persistence.DataObject) map.get(NOT_EOL_DELETE_OBJECT_STRING);
			if(dObj != null){
				DataAccess.update(dObj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			dObj = (com.adventnet.persistence.DataObject) map.get(EOL_ADD_OBJECT_STRING);
			if(dObj != null){
				DataAccess.add(dObj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			dObj = (com.adventnet.persistence.DataObject) map.get(EOL_UPDATE_OBJECT_STRING);
			if(dObj != null){
				DataAccess.update(dObj);
			}
                     
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			dObj = (com.adventnet.persistence.DataObject) map.get(NOT_EOL_ADD_OBJECT_STRING);
			if(dObj != null){
				DataAccess.add(dObj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			dObj = (com.adventnet.persistence.DataObject) map.get(NOT_EOL_UPDATE_OBJECT_STRING);
			if(dObj != null){
				DataAccess.update(dObj);
			}
                     
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
                // Refreshes the grid once, after all six steps, whichever of them succeeded.
                NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "ManagedStateHolder", false);
	}
	
	/**
	 * Device IDs arrive as strings and are converted to Longs. Those devices are then marked as
	 * having valid credentials.
	 */
	private void handleCredentials(HashMap<String,Object>notifyMap)
	{
		String[] resourceIds = (String[]) notifyMap.get(RESOURCE_OBJECT_STRING);
		Long[] res = RESTApiQueryUtil.getInstance().getLongArray(resourceIds);
		try
		{
			DeviceMgmtUtils.getInstance().updateCredentialValidity(res , true );
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "ManagedStateHolder", false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/*
	 * This method deletes the devices given in the notification and removes them from the probe map
	 */
	private void handleDeleteDevice(HashMap<String,Object> notifyMap) {
		
		// The DEVICE_IDS entry of this map must be a Long array; it is used for the probe-map
		// cleanup below.
		HashMap map = (HashMap) notifyMap.get(RESOURCE_OBJECT_STRING);
		HashMap<String,Object> additionalParams = (HashMap<String,Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
		StringBuilder builder =  (StringBuilder) additionalParams.get("BUILDER");
		
		// result starts at 3001, so if deletion is not attempted or deleteDevice throws, the local
		// removal below still runs.
		long userId = 1L;
		int result = 3001;
        try {
        	
        	InventoryRESTApiModule inventoryModule = new InventoryRESTApiModule();
        	
        	// deleteDevice runs only for a non-empty builder and when one of the three NmsUtil
        	// flags is set.
        	if(builder !=null && builder.length()>0 && (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE))
        	{
        		try
        		{
        			result = inventoryModule.deleteDevice(userId,builder.toString());
        		        	
        		}
        		catch (Exception e) 
        		{
        			e.printStackTrace();
        		}
        	}
        	
    		// For example, an empty builder leaves result at 3001, and the devices are removed. A
    		// return of 3001 or 5051 also removes them, while any other value skips removal and
    		// leaves the probe map unchanged.
    		if (3001 == result || 5051 == result) 
    		{
    			inventoryModule.removeDevice(map);
    			NCMEEUtil.getInstance().removeDevicesFromProbeMap((Long[])map.get("DEVICE_IDS"));
    		}
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	
        /**
         * This method is involved in adding of Devices
         * @param notifyMap: Contains DataObject to be inserted into DataBase
         */
	private void handleAddDevice(HashMap<String,Object> notifyMap) {
		   com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)notifyMap.get(RESOURCE_OBJECT_STRING);
		   try
		   {
			   DataAccess.add(dObj);
			   if(dObj.containsTable("NCMResource")) {
				   String resourceId = String.valueOf(dObj.getFirstRow("NCMResource").get("RESOURCEID"));
				   String probeName = (String)notifyMap.get("regionId");
				   NCMEEUtil.getInstance().addDeviceToProbeMap(resourceId, probeName);
			   	   // If the additional parameter key is present, a non-null sysOID updates the EOL
			   	   // data and a null one does nothing. If the key is absent, the EOL or not-EOL
			   	   // status is worked out from the stored resource.
			   	   if(notifyMap.containsKey(ADDITIONAL_PARAMETERS_STRING)) {
			   		String sysOID = (String) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
                    if(sysOID != null)
                    {
                        // RESOURCEID is converted to a string and parsed back, so it must be
                        // numeric; otherwise parseLong throws after the insert has already been
                        // done.
                        EOLUtil.updateEOLData(Long.parseLong(resourceId), sysOID);
                    }
			       	} else {
					   EOLUtil.defineEOLNotEOLAndPutInRespectiveTable(Long.parseLong(resourceId));
				   }
			   }
                           // The grid refresh runs even when the payload has no NCMResource table.
                           NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMDevices", true);
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
	}
	
	@Override
	public int getModuleID() {
		return NCMDataTransferID.NCM_DEVICE_DETAILS;
	}

	/**
	 * Clears the instance after deregistering, so a later getInstance builds a new listener and
	 * registers it again.
	 */
	@Override
	public void shutDown() {
		SPPNOCHandler.getInstance().deRegister(NCMDataTransferID.NCM_DEVICE_DETAILS);
		instance = null;
	}
}
