/*
 * Sends a probe's monitor events to Central, where NOCMonitorsDataHandler applies them. Each
 * public method packs its operation and arguments into a HashMap through send, which wraps it with
 * DataObjectUtil and hands it to NOCServerCommAPI under the given type; the IPSLA view and delete
 * events always use IPSLA_MONITOR_DATA. Nothing is queued or retried here: a refused or failed
 * send is only logged, and callers get no result.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleRegistrationID;
import com.me.opmanager.extranet.remote.communication.fw.MonitorDataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Probe half of the monitor events: each call goes to Central (NOCMonitorsDataHandler) as a HashMap of the
 * operation and its arguments, with the monitorID / transferID given as notification type (MonitorDataTransferID).
 */
public class RegionalMonitorsDataHandler implements MonitorDataTransferID {

    private static RegionalMonitorsDataHandler instance = null;

    public static synchronized RegionalMonitorsDataHandler getInstance() {
        if (instance == null) {
            instance = new RegionalMonitorsDataHandler();
        }
        return instance;
    }

    private RegionalMonitorsDataHandler() {
    }

    /**
     * Central runs only the query; the table names and times travel with it in the map.
     */
    public void sendArchivingEvent(String query, String srcLookupTable, String destLookupTable, long startTime, long endTime, int monitorID) {
        send(monitorID, OP_ARCHIVE, QUERY, query, SRC_TABLE, srcLookupTable, DEST_TABLE, destLookupTable, START_TIME, startTime, END_TIME, endTime);
    }

    /**
     * cleanUpTables is a comma-separated list; Central deletes the rows of each listed table found
     * in dObj.
     */
    public void sendCleanUpEvent(com.adventnet.persistence.DataObject dObj, String cleanUpTables, int monitorID) {
        send(monitorID, OP_CLEANUP, DATA, dObj, TABLES, cleanUpTables);
    }

    public void sendTableCreationEvent(String copyTable, String newTable, int monitorID) {
        send(monitorID, OP_CREATE_TABLE, COPY_TABLE, copyTable, NEW_TABLE, newTable);
    }

    /**
     * Central creates a table named lookup followed by suffix as a copy of lookup.
     */
    public void sendMetaTableEvent(String lookup, String suffix, int monitorID) {
        send(monitorID, OP_META_TABLE, LOOKUP, lookup, SUFFIX, suffix);
    }

    public void sendData(com.adventnet.persistence.DataObject dObj, int monitorID) {
        send(monitorID, OP_DATA, DATA, dObj);
    }

    public void sendData(com.adventnet.persistence.DataObject dObj, int monitorID, int operationID) {
        send(monitorID, OP_DATA, DATA, dObj, OPERATION_ID, operationID);
    }

    public void sendDeleteCriteria(Criteria criteria, int monitorID) {
        send(monitorID, OP_DELETE_CRITERIA, CRITERIA, criteria);
    }

    public void sendUpdateCriteria(UpdateQuery updateQuery, int monitorID) {
        send(monitorID, OP_UPDATE_QUERY, UPDATE_QUERY, updateQuery);
    }

    public void sendIPSLAViewCreationEvent(String mapName, String sourceDevice, List targetDeviceList, String type) {
        send(ModuleRegistrationID.IPSLA_MONITOR_DATA, OP_IPSLA_VIEW, MAP_NAME, mapName, SOURCE_DEVICE, sourceDevice, TARGET_DEVICES, targetDeviceList, TYPE, type);
    }

    public void sendIPSLADeleteEvent(String mapName, String symbol) {
        send(ModuleRegistrationID.IPSLA_MONITOR_DATA, OP_IPSLA_DELETE, MAP_NAME, mapName, SYMBOL, symbol);
    }

    /**
     * Central only logs this alarm with its id and device id.
     */
    public void sendFileFolderAlarm(Long id, long devId, int transferID) {
        send(transferID, OP_FILEFOLDER_ALARM, ID, id, DEVICE_ID, devId);
    }

    public void sendQueryEvent(String query, int transferID) {
        send(transferID, OP_QUERY, QUERY, query);
    }

    public void sendIPSLAArchivingEvent(String query, String dailyTable, String tableName, int transferID, Timestamp startTime, Timestamp endTime) {
        send(transferID, OP_IPSLA_ARCHIVE, QUERY, query, DAILY_TABLE, dailyTable, TABLE_NAME, tableName, START_TIME, startTime, END_TIME, endTime);
    }

    /** keyValues: key, value, key, value ... */
    private void send(int type, String operation, Object... keyValues) {
        // An odd number of arguments throws ArrayIndexOutOfBoundsException and a non-String key
        // ClassCastException, both before anything is sent and outside the try below.
        HashMap<String, Object> map = new HashMap<String, Object>();
        // OPERATION is put first, so an argument with the same key would replace it.
        map.put(OPERATION, operation);
        for (int i = 0; i < keyValues.length; i += 2) {
            // Primitive arguments such as startTime or devId arrive boxed as Long or Integer; null
            // values are kept as entries.
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        try {
            // A false return means the comm API did not take the data; it is logged and the event
            // is not resent here.
            if (!NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(map), type)) {
                DistributedLogManager.DISTERR.fail("Monitor event " + operation + " (" + type + ") not sent to the Central Server", null);
            }
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to send the monitor event " + operation + " (" + type + ") to the Central Server", e);
        }
    }
}
