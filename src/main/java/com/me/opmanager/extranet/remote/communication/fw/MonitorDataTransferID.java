package com.me.opmanager.extranet.remote.communication.fw;

/**
 * The probe's monitor events, shared by both halves: RegionalMonitorsDataHandler (probe) sends each event with
 * the monitorID / transferID its caller gives, NOCMonitorsDataHandler (Central) registers for every type of
 * MONITOR_DATA_IDS, so a type outside that list reaches no listener on Central. Events without an ID of their own
 * (IPSLA view and delete) go as IPSLA_MONITOR_DATA.
 * Payload: object data, a HashMap with OPERATION (one of the OP_ values) and the event's arguments under the keys
 * below (values as NotifyMonitorEvents passes them; START_TIME / END_TIME a Long, or a Timestamp for OP_IPSLA_ARCHIVE).
 */
public interface MonitorDataTransferID {

    /** Type NotifyMonitorEvents.sendIPSLAArchivingEvent gives. */
    int IPSLA_ARCHIVE_DATA = 102;

    int[] MONITOR_DATA_IDS = {
        ModuleRegistrationID.IPSLA_MONITOR_DATA, ModuleRegistrationID.PROCESS_MONITOR_DATA,
        ModuleRegistrationID.NTSERVICES_MONITOR_DATA, ModuleRegistrationID.FILEFOLDER_MONITOR_DATA,
        ModuleRegistrationID.ADMSSQLEXCHANGESERVICE_MONITOR_DATA, ModuleRegistrationID.CUSTOMFIELDDATA,
        ModuleRegistrationID.INTF_THRESHOLD_DATA, ModuleRegistrationID.VMWARE_MONITOR_DATA, IPSLA_ARCHIVE_DATA
    };

    String OPERATION = "operation";

    /** QUERY (run on Central), SRC_TABLE, DEST_TABLE, START_TIME, END_TIME. */
    String OP_ARCHIVE = "archive";
    /** DATA (persistence DataObject), TABLES (comma-separated): the rows of those tables are deleted. */
    String OP_CLEANUP = "cleanUp";
    /** COPY_TABLE, NEW_TABLE: NEW_TABLE is created like COPY_TABLE. */
    String OP_CREATE_TABLE = "createTable";
    /** LOOKUP, SUFFIX: table LOOKUP + SUFFIX is created like LOOKUP. */
    String OP_META_TABLE = "metaTable";
    /** DATA (persistence DataObject), OPERATION_ID (Integer, may be absent): the rows are added or updated. */
    String OP_DATA = "data";
    /** CRITERIA: the matching rows are deleted. */
    String OP_DELETE_CRITERIA = "deleteCriteria";
    /** UPDATE_QUERY: run on Central. */
    String OP_UPDATE_QUERY = "updateQuery";
    /** MAP_NAME, SOURCE_DEVICE, TARGET_DEVICES (List of names), TYPE: the map and its device symbols. */
    String OP_IPSLA_VIEW = "ipslaView";
    /** MAP_NAME, SYMBOL (null: the whole map). */
    String OP_IPSLA_DELETE = "ipslaDelete";
    /** ID (Long), DEVICE_ID (Long). */
    String OP_FILEFOLDER_ALARM = "fileFolderAlarm";
    /** QUERY: run on Central. */
    String OP_QUERY = "query";
    /** QUERY (run on Central), DAILY_TABLE, TABLE_NAME, START_TIME, END_TIME. */
    String OP_IPSLA_ARCHIVE = "ipslaArchive";

    String QUERY = "query";
    String SRC_TABLE = "srcLookupTable";
    String DEST_TABLE = "destLookupTable";
    String START_TIME = "startTime";
    String END_TIME = "endTime";
    String DATA = "dataObject";
    String TABLES = "cleanUpTables";
    String COPY_TABLE = "copyTable";
    String NEW_TABLE = "newTable";
    String LOOKUP = "lookup";
    String SUFFIX = "suffix";
    String OPERATION_ID = "operationID";
    String CRITERIA = "criteria";
    String UPDATE_QUERY = "updateQuery";
    String MAP_NAME = "mapName";
    String SOURCE_DEVICE = "sourceDevice";
    String TARGET_DEVICES = "targetDeviceList";
    String TYPE = "type";
    String SYMBOL = "symbol";
    String ID = "id";
    String DEVICE_ID = "devId";
    String DAILY_TABLE = "dailyTable";
    String TABLE_NAME = "tableName";
}
