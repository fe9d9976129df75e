/*
 * Forwards monitoring changes, queries, alarms and archive notices to RegionalMonitorsDataHandler,
 * but only when NmsUtil.getServerRole() returns 2. For archiving, it dumps the rows of an archive
 * table inside a time window into a data file named after the lookup table and the window. The
 * dump is done by one of three database-specific inner handlers, which the static initializer
 * picks from the database name and stores on the single shared instance. When the CS time zone
 * differs from the local zone, the MySQL, PostgreSQL and MSSQL query builders rewrite DATETIME
 * columns into that zone. The static offset strings, the remote-database flag and the archiveVec
 * list of in-progress file names are shared by every handler.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalMonitorsDataHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class NotifyMonitorEvents 
{
    /**
     * Set once by the static initializer to the handler matching the database in use;
     * notifyArchiveEvent(String, String, String, String, String) always goes through it.
     */
    private NotificationHandler handler=null;
    /**
     * Offset of the CS time zone as sign, hours and minutes (for example "+5:30"). It is filled
     * only when handleTZ is true and the database is not MSSQL, and is read by the MySQL and
     * PostgreSQL query builders.
     */
    private static String csTZ = "";
    /**
     * Offset of the JVM default zone in the same format as csTZ, also captured once at class load.
     */
    private static String probeTZ = "";
    /**
     * True when the CS time zone ID differs from NmsUtil.getTimeZoneID(); every handler checks it
     * before it rewrites DATETIME columns.
     */
    private static boolean handleTZ = false;
    /**
     * Static fields are initialized in textual order, so this instance exists before the static
     * block below runs and sets its handler.
     */
    static private NotifyMonitorEvents nme = new NotifyMonitorEvents();
    /**
     * Holds the names of the data files currently being written. Each handler adds the name before
     * it runs the query and removes it in its finally block, so a name stays listed only while its
     * dump runs. Vector serializes concurrent add and remove calls.
     */
    public static Vector archiveVec=new Vector();
    /**
     * Set to true only when the JDBC host resolves to an address that is neither a wildcard nor a
     * loopback address. Handlers then stream rows through JDBC instead of letting the database
     * write the file.
     */
    private static boolean isRemoteDB =false;

    static
    {
        // Compares zone IDs rather than offsets, so two different IDs with the same current offset
        // still turn conversion on.
        handleTZ = !(NmsUtil.getCSTimeZone().equals(NmsUtil.getTimeZoneID()));
        // MSSQL skips the offset strings and the remote-DB check, because its handler always
        // streams rows and works out the offset difference on each call.
        if (PureServerUtils.getDatabaseName().equals("MSSQL")) {
            nme.handler = nme.new MSSQLHandler();
        } 
        else {
            // Any database name other than MSSQL or MYSQL gets the PostgreSQL handler.
            nme.handler = ((PureServerUtils.getDatabaseName().equals("MYSQL"))?nme.new MySQLHandler():nme.new PgSQLHandler());

            // mysql, pg currently uses TZ
            if(handleTZ) {
                // Both offsets are taken at one instant during class load, so a daylight-saving
                // change after startup is not reflected in csTZ or probeTZ.
                long millis =  System.currentTimeMillis();
                int CSOFFSET = TimeZone.getTimeZone(NmsUtil.getCSTimeZone()).getOffset(millis);
                if(CSOFFSET >=0) {
                    csTZ = "+";
                }

                // Integer division keeps the sign in hours. For example, 19800000 ms gives 330
                // minutes, hence "+5:30", and -12600000 ms gives -210 minutes, hours -3 and
                // abs(-30)=30, hence "-3:30", where the minus sign comes from hours.
                int totalminutes = CSOFFSET / 60000;
                int hours        = totalminutes / 60;
                int minutes      = Math.abs(totalminutes % 60);
                csTZ += (hours + ":" + minutes);

                // TimeZone.getDefault() is the JVM's own zone, which is the zone the local rows
                // are stored in.
                int PROBEOFFSET = TimeZone.getDefault().getOffset(millis);
                if(PROBEOFFSET >=0) {
                    probeTZ = "+";
                }

                totalminutes = PROBEOFFSET / 60000;
                hours        = totalminutes / 60;
                minutes      = Math.abs(totalminutes % 60);
                probeTZ += (hours + ":" + minutes);
            }
            //Remote DB check
            String url = PureServerUtils.url;
            //Extract the host from url
            int startpos = url.indexOf("://");
            // Scanning starts just after "://"; the host ends at the first ':', '/', '?' or ';',
            // or at the end of the URL.
            int endpos = startpos+3;
            // the host ends at its port, path or parameters
            while (endpos < url.length() && ":/?;".indexOf(url.charAt(endpos)) < 0) {
                endpos++;
            }
            String dbHost = url.substring(startpos+3,endpos);
            try {
                // Performs a name lookup, which can block class loading while DNS resolves the
                // host.
                InetAddress dbhostIP = InetAddress.getByName(dbHost);
                if (!dbhostIP.isAnyLocalAddress() && !dbhostIP.isLoopbackAddress()) {
                    isRemoteDB =true;
                }
            }catch (Exception e) {
                // If resolution fails, isRemoteDB keeps its initial false value, so the handlers
                // take the local-file path.
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the instance whose handler the static initializer set.
     */
    public static NotifyMonitorEvents getInstance() {
        return nme;
    }

    /**
     * Runs the archive notification on a back-end connection locked to the calling thread.
     */
    public void notifyArchiveEventWithLock(String archivedTable, String timeWindow, String lookupTableName, String startTime, String endTime )
    {
        // When the lock cannot be taken, no notification is sent, but returnBEConnection is still
        // called below.
        if(NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread())
        {
            notifyArchiveEvent(archivedTable, timeWindow, lookupTableName, startTime, endTime);
        }
        NmsUtil.relapi.getConnectionPool().returnBEConnection();
    }

    /**
     * Sends nothing on a distributed console or when the server role is not 2. Otherwise it dumps
     * the rows through the handler chosen at class load.
     */
    public void notifyArchiveEvent(String archivedTable, String timeWindow, String lookupTableName, String startTime, String endTime )
    {
        if(NmsUtil.getServerRole()==2 && !OpManagerServerUtil.distributed_Console)
        {
            nme.handler.notifyArchiveEvent(archivedTable, timeWindow, lookupTableName, startTime, endTime);
        }
    }

    /**
     * Replaces $startTime and $endTime in the query with the window converted into the CS time
     * zone, then forwards the query and both lookup tables.
     */
    public void notifyArchiveEvent(String notificationQuery, String srcLookupTable, String destLookupTable, long archiveTime, int monitorID,long archiveInterval )
    {
        if(NmsUtil.getServerRole()==2)
        {
            // The window ends at archiveTime shifted by NmsUtil.getTimeDiff() and starts one
            // archiveInterval earlier. For example, with a time diff of 0 and a one-hour interval,
            // an archiveTime of 10:00 gives 09:00 to 10:00.
            long startTime = archiveTime + NmsUtil.getTimeDiff() - archiveInterval;
            long endTime = archiveTime + NmsUtil.getTimeDiff();				
            String csEndTime = null;
            Calendar csCal = Calendar.getInstance(TimeZone.getTimeZone(NmsUtil.getCSTimeZone()));
            csCal.setTimeInMillis(endTime);
            // Calendar.MONTH is zero-based, hence the +1. Parsing with Timestamp.valueOf and then
            // calling toString turns the unpadded fields into a zero-padded timestamp string.
            Timestamp csTimestamp = Timestamp.valueOf(+csCal.get(Calendar.YEAR)+"-"+(csCal.get(Calendar.MONTH)+1)+"-"+csCal.get(Calendar.DATE)+" "+csCal.get(Calendar.HOUR_OF_DAY)+":"+csCal.get(Calendar.MINUTE)+":"+csCal.get(Calendar.SECOND)+"."+String.format("%03d", csCal.get(Calendar.MILLISECOND)));
            csEndTime = csTimestamp.toString();
            
            csCal.setTimeInMillis(startTime);
            csTimestamp = Timestamp.valueOf(+csCal.get(Calendar.YEAR)+"-"+(csCal.get(Calendar.MONTH)+1)+"-"+csCal.get(Calendar.DATE)+" "+csCal.get(Calendar.HOUR_OF_DAY)+":"+csCal.get(Calendar.MINUTE)+":"+csCal.get(Calendar.SECOND)+"."+String.format("%03d", csCal.get(Calendar.MILLISECOND)));
            String csStartTime = csTimestamp.toString();
            // The placeholders are passed with their dollar sign escaped. The start time is
            // substituted first, then the end time.
            notificationQuery = OpManagerUtil.getInstance().findAndReplaceAll(OpManagerUtil.getInstance().findAndReplaceAll(notificationQuery, "\\$startTime",csStartTime),"\\$endTime",csEndTime);
            
            // The millisecond start and end sent here are the shifted values, not the CS-formatted
            // strings.
            RegionalMonitorsDataHandler.getInstance().sendArchivingEvent(notificationQuery, srcLookupTable, destLookupTable, startTime, endTime, monitorID);
        }
    }
    
    /**
     * Like notifyArchiveEvent above, but chooses which placeholders to fill from the archive
     * interval. Any interval other than exactly one hour or one day leaves the query unchanged.
     */
    public void notifyAvailabilityArchiveEvent(String notificationQuery, String srcLookupTable, String destLookupTable, long archiveTime, int monitorID,long archiveInterval )
    {
        if(NmsUtil.getServerRole()==2)
        {
            long startTime = archiveTime + NmsUtil.getTimeDiff() - archiveInterval;
            long endTime = archiveTime + NmsUtil.getTimeDiff();                             
            
            Calendar csCal = Calendar.getInstance(TimeZone.getTimeZone(NmsUtil.getCSTimeZone()));
            csCal.setTimeInMillis(endTime);
            Timestamp csTimestamp = Timestamp.valueOf(+csCal.get(Calendar.YEAR)+"-"+(csCal.get(Calendar.MONTH)+1)+"-"+csCal.get(Calendar.DATE)+" "+csCal.get(Calendar.HOUR_OF_DAY)+":"+csCal.get(Calendar.MINUTE)+":"+csCal.get(Calendar.SECOND)+"."+String.format("%03d", csCal.get(Calendar.MILLISECOND)));
            String csEndTime = csTimestamp.toString();
            
            // Uses exact equality, so only an interval of 3600000 ms takes the hourly branch.
            if(archiveInterval == 60*60*1000L)
            {
            	// $HOUR_AND_DAY gets the CS-formatted end time. $START_OF_HOUR and $END_OF_HOUR
            	// get raw epoch millis taken from archiveTime without the time-diff shift; for
            	// example, archiveTime 7200000 gives 3600000 and 7200000.
            	notificationQuery = OpManagerUtil.getInstance().findAndReplaceAll(OpManagerUtil.getInstance().findAndReplaceAll(OpManagerUtil.getInstance().findAndReplaceAll(notificationQuery, "\\$HOUR_AND_DAY",csEndTime),"\\$START_OF_HOUR",Long.toString((archiveTime-archiveInterval))),"\\$END_OF_HOUR",Long.toString(archiveTime));
            }
            else if(archiveInterval == 24*60*60*1000L)
            {
            	// Only the daily branch needs the formatted start time, so the calendar is reused
            	// for it here.
            	csCal.setTimeInMillis(startTime);
                csTimestamp = Timestamp.valueOf(+csCal.get(Calendar.YEAR)+"-"+(csCal.get(Calendar.MONTH)+1)+"-"+csCal.get(Calendar.DATE)+" "+csCal.get(Calendar.HOUR_OF_DAY)+":"+csCal.get(Calendar.MINUTE)+":"+csCal.get(Calendar.SECOND)+"."+String.format("%03d", csCal.get(Calendar.MILLISECOND)));
                String csStartTime = csTimestamp.toString();
            	// $DAY_TIME becomes the start of the shifted day window and $NEXT_DAY becomes its
            	// end.
            	notificationQuery = OpManagerUtil.getInstance().findAndReplaceAll(OpManagerUtil.getInstance().findAndReplaceAll(notificationQuery, "\\$DAY_TIME",csStartTime),"\\$NEXT_DAY",csEndTime);
            }
            
            // Sent even when no placeholder branch matched.
            RegionalMonitorsDataHandler.getInstance().sendArchivingEvent(notificationQuery, srcLookupTable, destLookupTable, startTime, endTime, monitorID);
        }
    }

    /**
     * For callers that already hold the window times. They are forwarded exactly as given, without
     * shift or formatting.
     */
    public void notifyArchiveEvent(String notificationQuery, String srcLookupTable, String destLookupTable,long startTime, long endTime, int monitorID)
    {
        if(NmsUtil.getServerRole()==2)
        {
            RegionalMonitorsDataHandler.getInstance().sendArchivingEvent(notificationQuery, srcLookupTable, destLookupTable, startTime, endTime, monitorID);
        }
    }

    /**
     * The following send methods share one pattern: on server role 2 they forward their arguments,
     * and on any other role they do nothing.
     */
    public static void notifyCleanUpEvent(com.adventnet.persistence.DataObject dObj, String cleanUpTables, int monitorID)
    {if(NmsUtil.getServerRole()==2)
        {
            RegionalMonitorsDataHandler.getInstance().sendCleanUpEvent(dObj, cleanUpTables, monitorID);
        }
    }

    public void notifyDynamicTableCreationEvent(String copyTable, String newTable, int monitorID)
    {if(NmsUtil.getServerRole()==2)
        {
            RegionalMonitorsDataHandler.getInstance().sendTableCreationEvent(copyTable, newTable,monitorID);
        }
    }

    public void notifyMetaTableEvent(String lookup, String suffix, int monitorID)
    {
        if(NmsUtil.getServerRole() == 2)
        {
            RegionalMonitorsDataHandler.getInstance().sendMetaTableEvent(lookup,suffix,monitorID);
        }
    }

    /**
     * Forwards the data object with no operation ID; the overload below adds one.
     */
    public static void sendData(com.adventnet.persistence.DataObject dObj, int monitorID)
    {
        if(NmsUtil.getServerRole() == 2)
        {
            RegionalMonitorsDataHandler.getInstance().sendData(dObj,monitorID);
        }
    }

    public static void sendData(com.adventnet.persistence.DataObject dObj, int monitorID, int operationID)
    {
        if(NmsUtil.getServerRole()==2)
        {
            RegionalMonitorsDataHandler.getInstance().sendData(dObj,monitorID,operationID);
        }
    }

    /**
     * The criteria object is handed on as is, so the receiver decides what it deletes.
     */
    public static void sendDeleteCriteria(Criteria criteria, int monitorID) {
        if(NmsUtil.getServerRole()== 2) {
            RegionalMonitorsDataHandler.getInstance().sendDeleteCriteria(criteria,monitorID);
        }
    }

    /**
     * Forwards to sendUpdateCriteria, which takes the whole update query.
     */
    public static void sendUpdateQuery(UpdateQuery updateQuery, int monitorID) {
        if(NmsUtil.getServerRole() == 2) {
            RegionalMonitorsDataHandler.getInstance().sendUpdateCriteria(updateQuery,monitorID);
        }
    }

    public static void sendIPSLAViewCreationEvent(String mapName,String sourceDevice,List targetDeviceList,String type) {
        if(NmsUtil.getServerRole() == 2) {
            RegionalMonitorsDataHandler.getInstance().sendIPSLAViewCreationEvent(mapName, sourceDevice, targetDeviceList, type);
        }
    }

    public static void sendIPSLADeleteEvent(String mapName,String symbol) {
        if(NmsUtil.getServerRole() == 2) {
            RegionalMonitorsDataHandler.getInstance().sendIPSLADeleteEvent(mapName, symbol);
        }
    }

    public static void sendFileFolderAlarm(Long id, long devId, int transferID) {
        if(NmsUtil.getServerRole() ==  2) {
            RegionalMonitorsDataHandler.getInstance().sendFileFolderAlarm(id, devId, transferID);
        }
    }

    public static void sendQueryEvent(String query, int transferID) {
        if(NmsUtil.getServerRole() == 2) {
            RegionalMonitorsDataHandler.getInstance().sendQueryEvent(query,transferID);
        }
    }

    /**
     * The destination table name is tableName with "_Daily" appended.
     */
    public static void sendIPSLAArchivingEvent(String notificationQuery, String dailyTable, String tableName, int transferID, Timestamp centralStartTS, Timestamp centralEndTS) {
        if(NmsUtil.getServerRole() == 2) {
            RegionalMonitorsDataHandler.getInstance().sendIPSLAArchivingEvent(notificationQuery, dailyTable,tableName+"_Daily",MonitorDataTransferID.IPSLA_ARCHIVE_DATA, centralEndTS, centralStartTS);
        }
    }

    /**
     * Dumps the window with MySQL. On a local database, SELECT ... INTO OUTFILE makes the server
     * write the file; otherwise the rows are streamed into the file through JDBC.
     */
    class MySQLHandler implements NotificationHandler
    {
        public void notifyArchiveEvent(String archivedTable, String timeWindow, String lookupTableName, String startTime, String endTime) 
        {

            // Default location under the state directory of PureUtils.rootDir.
            String dataDir = PureUtils.rootDir+"state"+File.separator+"communication"+File.separator+"archivedata"+File.separator+"data";
            // If the central database is MSSQL, the streamed path is used even when this database
            // is local.
            boolean centralDbFlag = NotifyMonitorEvents.this.isCentralMssql();
            if ((FileHandler.getFileStorageType()==1)&&!(isRemoteDB | centralDbFlag) && (FileHandler.getFileStorageType()==2)) {
                dataDir = FileHandler.getFilePath("communication"+File.separator+"archivedata"+File.separator+"data");
            }
            // For example, lookup table "Stats_A" with times "t1" and "t2" gives the file name
            // "Stats_A,t1,t2"; the same name is used in archiveVec and as the copy target.
            String dataFileName = lookupTableName+","+startTime+","+endTime;
            String srcFile = dataDir+File.separator+dataFileName;
            // Forward slashes are used because backslashes are escape characters inside a MySQL
            // string literal such as the OUTFILE path.
            srcFile = srcFile.replace('\\', '/');
            StringBuilder executeQuery= new StringBuilder("select ");
            ResultSet rs = null;
            OutputStream fos = null;
            //In case of MySQL, no need to apply time conversion for stats tables
            if(handleTZ && !lookupTableName.toUpperCase().startsWith("STATS")) {
                constructQueryForMySQL(executeQuery,archivedTable);
            }
            else {
                executeQuery.append("* ");
            }
            executeQuery.append("from ").append(archivedTable).append(" where ").append(timeWindow);
            // INTO OUTFILE separates fields with a tab by default. Together with CRLF line ends,
            // this gives the same layout the streamed path writes by hand.
            executeQuery.append(" into OUTFILE '").append(srcFile).append("' lines terminated by '\r\n'");
            try
            {
                // The name is registered before the query runs, so it is listed for the whole
                // dump, including a failed one.
                archiveVec.add(dataFileName);
                String query = executeQuery.toString();
                // When rows go through JDBC, the database never writes the file itself.
                if(isRemoteDB || centralDbFlag) {
                    // Cuts the query just before "into OUTFILE", so a plain SELECT runs over JDBC.
                    query = query.substring(0,query.indexOf("into OUTFILE"));
                    DistributedLogManager.archive.log("ARCHIVE NOTIFICATION : Archive notification for table : " + archivedTable + ". About to execute query [REMOTE DB]: "+ query, 2);
                    rs = NmsUtil.relapi.getConnectionPool().executeQueryUsingBECon(query);
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int count = rsmd.getColumnCount();
                    FileHandler dataFileHandle = new FileHandler(srcFile);
                    fos = dataFileHandle.getOutputStream();
                    PrintWriter pw = new PrintWriter(fos);
                    while(rs.next())
                    {
                        StringBuilder row = new StringBuilder();
                        String data = rs.getString(1);
                        // When the central database is MSSQL, a NULL becomes an empty field.
                        // Otherwise data stays null, and StringBuilder.append writes the four
                        // characters null.
                        if(data == null) data = centralDbFlag? "":data;
                        row.append(data);
                        for(int i=2; i <= count; i++)
                        {
                            String subsequentData = rs.getString(i);
                            if(subsequentData == null)
                                subsequentData = centralDbFlag? "":subsequentData;
                            row.append("\t").append(subsequentData);
                        }
                        row.append("\r\n");
                        pw.write(row.toString());
                    }
                    pw.flush();
                    fos.flush();
                    rs.close();
                    DistributedLogManager.archive.log("ARCHIVE NOTIFICATION : Data loaded from MSSQL table [REMOTE DB]: "+ archivedTable+" to file  : " + srcFile+" : really ? "+new File(srcFile).exists(), 2);
                }
                else
                {
                	DistributedLogManager.archive.log("ARCHIVE NOTIFICATION : Archive notification for table : " + archivedTable + ". About to execute query : "+ query, 2);
                    // The MySQL server writes srcFile on its own host, which is the same machine
                    // only because isRemoteDB is false here.
                    NmsUtil.relapi.getConnectionPool().executeUsingBECon(query);
                    DistributedLogManager.archive.log("ARCHIVE NOTIFICATION : Data loaded from MySQL table : "+ archivedTable+" to file  : " + srcFile+" : really ? "+new File(srcFile).exists(), 2);
                    // Copies the file into the FileHandler data location; that only happens when
                    // file storage type is 2.
                    NotifyMonitorEvents.this.copyToRemoteServer(srcFile, dataFileName);
                }
            }
            catch (Exception e)
            {
                // Failures are logged and not rethrown, so the caller gets no signal that the dump
                // failed.
                DistributedLogManager.DISTERR.fail(NmsUtil.GetString("Problem occured while loading data file from table  : "+ archivedTable) , e);
            }
            finally
            {
                try
                {
                    // Runs whether the dump succeeds or fails, so the name never stays in
                    // archiveVec after this method returns.
                    archiveVec.remove(dataFileName);
                    if(rs != null) rs.close();
                    if(fos!=null){
                    	fos.close();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Always runs the SELECT through JDBC and writes rows itself, because this path does no
     * server-side file export.
     */
    class MSSQLHandler implements NotificationHandler
    {

        public void notifyArchiveEvent(String archivedTable, String timeWindow, String lookupTableName, String startTime, String endTime) 
        {
            // Unlike the other handlers, the directory always comes from FileHandler.getFilePath.
            String dataDir = FileHandler.getFilePath("communication"+File.separator+"archivedata"+File.separator+"data");
            String dataFileName = lookupTableName+","+startTime+","+endTime;
            String srcFile = dataDir+File.separator+dataFileName;
            srcFile = srcFile.replace('\\', '/');
            StringBuilder query = new StringBuilder("select ");
            // DATETIME columns are shifted by the millisecond difference of the offsets, computed
            // on each call.
            if(handleTZ && !lookupTableName.toUpperCase().startsWith("STATS")) {
                constructQueryForMSSQL(query,archivedTable);
            }
            else {
                query.append("* ");
            }
            query.append("from ").append(archivedTable).append(" where ").append(timeWindow);
            ResultSet rs = null;
            OutputStream fos = null;
            try
            {
                archiveVec.add(dataFileName);
                DistributedLogManager.archive.log("ARCHIVE NOTIFICATION : Archive notification for table : " + archivedTable + ". About to execute query : "+ query, 2);
                // Uses the back-end connection of the connection pool; with
                // notifyArchiveEventWithLock, that is the connection locked to this thread.
                rs = NmsUtil.relapi.getConnectionPool().executeQueryUsingBECon(query.toString());
                ResultSetMetaData rsmd = rs.getMetaData();
                int count = rsmd.getColumnCount();
                FileHandler dataFileHandle = new FileHandler(srcFile);
                fos = dataFileHandle.getOutputStream();
                PrintWriter pw = new PrintWriter(fos);
                while(rs.next())
                {
                    StringBuilder row = new StringBuilder();
                    String data = rs.getString(1);
                    // Here NULL always becomes an empty field, whichever central database is used.
                    if(data == null)
                        data = "";
                    row.append(data);
                    for(int i=2; i <= count; i++)
                    {
                        String subsequentData = rs.getString(i);
                        if(subsequentData == null)
                            subsequentData = "";
                        row.append("\t").append(subsequentData);
                    }
                    row.append("\r\n");
                    pw.write(row.toString());
                }
                pw.flush();
                fos.flush();
                rs.close();
                DistributedLogManager.archive.log("ARCHIVE NOTIFICATION : Data loaded from MSSQL table : "+ archivedTable+" to file  : " + srcFile+" : really ? "+new File(srcFile).exists(),2);
            }
            catch (Exception e)
            {
                DistributedLogManager.DISTERR.fail(NmsUtil.GetString("Problem occured while loading data file from table  : "+ archivedTable + " with query " + query) , e);
            }
            finally
            {
                try
                {
                    archiveVec.remove(dataFileName);
                    if(rs != null) rs.close();
                    if(fos!=null){
                    	fos.close();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dumps the window from PostgreSQL. A remote or MSSQL-central setup streams rows through JDBC;
     * locally, either COPY through the driver or a JDBC result set writes the file.
     */
    class PgSQLHandler implements NotificationHandler
    {
        public void notifyArchiveEvent(String archivedTable, String timeWindow, String lookupTableName, String startTime, String endTime) 
        {
            String dataDir = PureUtils.rootDir+"state"+File.separator+"communication"+File.separator+"archivedata"+File.separator+"data";
            // osCheck is -1 on any OS whose name does not contain "windows"; that value later
            // decides both the permission step and the COPY path.
            int osCheck = System.getProperty("os.name").toLowerCase().indexOf("windows");
            if(osCheck == -1)
            {
                File f = new File(PureUtils.rootDir+File.separator+"state");
                if(f.exists())
                {
                    // setWritable(true, false) grants write permission to every user, but only on
                    // directories that already exist; none are created here.
                    f.setWritable(true,false);
                }

                File f1 = new File(PureUtils.rootDir+File.separator+"state"+File.separator+"communication");
                if(f1.exists())
                {
                    f1.setWritable(true,false);
                }

                File f2 = new File(PureUtils.rootDir+File.separator+"state"+File.separator+"communication"+File.separator+"archivedata");
                if(f2.exists())
                {
                    f2.setWritable(true,false);
                }

                File f3 = new File(dataDir);
                if(f3.exists())
                {
                    f3.setWritable(true,false);
                }
            }
            boolean centralDbFlag = NotifyMonitorEvents.this.isCentralMssql();
            if ((FileHandler.getFileStorageType()==1)&&!(isRemoteDB | centralDbFlag) && (FileHandler.getFileStorageType()==2)) {
                dataDir = FileHandler.getFilePath("communication"+File.separator+"archivedata"+File.separator+"data");
            }
            String dataFileName = lookupTableName+","+startTime+","+endTime;
            String srcFile = dataDir+File.separator+dataFileName;
            srcFile = srcFile.replace('\\', '/');
            StringBuilder executeQuery= new StringBuilder("select ");
            ResultSet rs = null;
            OutputStream fos = null;
            // Like the MySQL handler, STATS lookup tables skip time-zone conversion.
            if(handleTZ && !lookupTableName.toUpperCase().startsWith("STATS")) {
                constructQueryForPgSQL(executeQuery,archivedTable);
            }
            else {
                executeQuery.append("* ");
            }
            executeQuery.append("from ").append(archivedTable).append(" where ").append(timeWindow);
            try
            {
                archiveVec.add(dataFileName);
                String query = executeQuery.toString();
                // Same streaming and null rules as the MySQL handler's remote path.
                if(isRemoteDB || centralDbFlag) {
                    DistributedLogManager.archive.log("ARCHIVE NOTIFICATION : Archive notification for table : " + archivedTable + ". About to execute query [REMOTE DB]: "+ query, 2);
                    rs = NmsUtil.relapi.getConnectionPool().executeQueryUsingBECon(query);
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int count = rsmd.getColumnCount();
                    FileHandler dataFileHandle = new FileHandler(srcFile);
                    fos = dataFileHandle.getOutputStream();
                    PrintWriter pw = new PrintWriter(fos);
                    while(rs.next())
                    {
                        StringBuilder row = new StringBuilder();
                        String data = rs.getString(1);
                        if(data == null) data = centralDbFlag? "":data;
                        row.append(data);
                        for(int i=2; i <= count; i++)
                        {
                            String subsequentData = rs.getString(i);
                            if(subsequentData == null)
                                subsequentData = centralDbFlag? "":subsequentData;
                            row.append("\t").append(subsequentData);
                        }
                        row.append("\r\n");
                        pw.write(row.toString());
                    }
                    pw.flush();
                    fos.flush();
                    rs.close();
                    DistributedLogManager.archive.log("ARCHIVE NOTIFICATION : Data loaded from PGSQL table [REMOTE DB]: "+ archivedTable+" to file  : " + srcFile+" : really ? "+new File(srcFile).exists(), 2);
                }
                else
                {
                    // COPY is used on Windows, or elsewhere when the USE_PG_COPY_QUERY parameter
                    // is "true" in any case.
                    if(osCheck!=-1 || (osCheck==-1 && (NmsUtil.getParameter("USE_PG_COPY_QUERY")!=null && NmsUtil.getParameter("USE_PG_COPY_QUERY").equalsIgnoreCase("true")))) {
                        FileOutputStream fileOut = null;
                        try {
                            fileOut = new FileOutputStream(srcFile);
                            // The pool connection is cast to the driver's BaseConnection, which
                            // CopyManager requires. COPY TO STDOUT sends the rows to the client,
                            // so the JVM writes the file and the database server's file system is
                            // not used.
                            CopyManager cm = new CopyManager((BaseConnection)NmsUtil.relapi.getConnectionPool().getConnection());
                            cm.copyOut("COPY (" + query + ") TO STDOUT", fileOut);
                        } catch(Exception e) {
                            // The exception is rethrown so the outer catch logs it after this
                            // finally closes the file.
                            throw e;
                        } finally {
                            if(fileOut != null) {
                                try {
                                    fileOut.close();
                                }catch(Exception e) {
                                }
                            }
                        }
                    }
                    else {
                        // Fallback path on non-Windows hosts without the COPY parameter.
                        rs = NmsUtil.relapi.getConnectionPool().executeQueryUsingBECon(query);
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int count = rsmd.getColumnCount();
                        FileHandler dataFileHandle = new FileHandler(srcFile);
                        fos = dataFileHandle.getOutputStream();
                        PrintWriter pw = new PrintWriter(fos);
                        while(rs.next())
                        {
                            StringBuilder row = new StringBuilder();
                            String data = rs.getString(1);
                            // No NULL substitution here, so a NULL column is written as the text
                            // null.
                            row.append(data);
                            for(int i=2; i <= count; i++)
                            {
                                String subsequentData = rs.getString(i);
                                row.append("\t").append(subsequentData);
                            }
                            row.append("\r\n");
                            pw.write(row.toString());
                        }
                        pw.flush();
                        fos.flush();
                        rs.close();
                    }
                    DistributedLogManager.archive.log("ARCHIVE NOTIFICATION : Archive notification for table : " + archivedTable + ". About to execute query : "+ query, 2);
                    NmsUtil.relapi.getConnectionPool().executeUsingBECon(query);
                    DistributedLogManager.archive.log("ARCHIVE NOTIFICATION : Data loaded from PgSQL table : "+ archivedTable+" to file  : " + srcFile+" : really ? "+new File(srcFile).exists(), 2);
                    NotifyMonitorEvents.this.copyToRemoteServer(srcFile, dataFileName);
                }
            }
            catch (Exception e)
            {
                // Logs the failing query from the builder, including any time-zone conversion.
                DistributedLogManager.DISTERR.fail(NmsUtil.GetString("Problem occured while loading data file from table  : "+ archivedTable + " with following query " + executeQuery) , e);
            }
            finally
            {
                try
                {
                    archiveVec.remove(dataFileName);
                    if(rs != null) rs.close();
                    if(fos!=null){
                    	fos.close();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Contract that each database-specific dump implements. The time strings are used only to
     * build the file name; the rows are selected by timeWindow.
     */
    interface NotificationHandler
    {
        public void notifyArchiveEvent(String archivedTable, String timeWindow, String lookupTableName, String startTime, String endTime);
    }

    /**
     * Appends the column list for a SELECT, wrapping DATETIME columns in CONVERT_TZ from probeTZ
     * to csTZ. For columns A and TS (DATETIME), with probeTZ "+0:0" and csTZ "+5:30", sb becomes
     * "select A ,CONVERT_TZ(TS,'+0:0','+5:30') " once the final comma is removed.
     */
    private void constructQueryForMySQL(StringBuilder sb,String archiveTable) {
        TableDefinition td = null;
        try {
            td=MetaDataUtil.getTableDefinitionByName(archiveTable);
            List columns = td.getColumnList();
            for(int i=0; i < columns.size();i++) {
                ColumnDefinition cd=(ColumnDefinition)columns.get(i);
                String columnName=cd.getColumnName();
                if(cd.getDataType().equals("DATETIME")) {
                    // The offsets are embedded as quoted literals in the same sign, hours and
                    // minutes form the static initializer produced.
                    sb.append("CONVERT_TZ("+columnName+",'"+probeTZ+"','"+csTZ+"') ,");
                }
                else {
                    sb.append(columnName).append(" ,");
                }
            }
            //remove the comma
            sb.deleteCharAt(sb.length()-1);
        }catch(Exception e) {
            // On a metadata failure the error is only logged, and the builder keeps whatever had
            // been appended before the failure.
            DistributedLogManager.DISTERR.fail(NmsUtil.GetString("Exception while getting table information for : "+ archiveTable) , e);
        }
    }

    /**
     * Same column walk as the MySQL builder, using PostgreSQL's AT TIME ZONE syntax instead of
     * CONVERT_TZ.
     */
    private void constructQueryForPgSQL(StringBuilder sb,String archiveTable) {
        TableDefinition td = null;
        try {
            td=MetaDataUtil.getTableDefinitionByName(archiveTable);
            List columns = td.getColumnList();
            for(int i=0; i < columns.size();i++) {
                ColumnDefinition cd=(ColumnDefinition)columns.get(i);
                String columnName=cd.getColumnName();
                if(cd.getDataType().equals("DATETIME")) {
                    // The value is first read as a time in csTZ, and the result is then expressed
                    // in probeTZ.
                    sb.append("((").append(columnName).append(" AT TIME ZONE '").append(csTZ).append("') AT TIME ZONE '").append(probeTZ).append("') ,");
                }
                else {
                    sb.append(columnName).append(" ,");
                }
            }
            //remove the comma
            sb.deleteCharAt(sb.length()-1);
        }catch(Exception e) {
            DistributedLogManager.DISTERR.fail(NmsUtil.GetString("Exception while getting table information for : "+ archiveTable) , e);
        }
    }

    /**
     * Builds the column list for MSSQL. The offset difference is computed at call time, not at
     * class load, so daylight-saving changes after startup are reflected.
     */
    private void constructQueryForMSSQL(StringBuilder sb, String archiveTable) {

        long millis =  System.currentTimeMillis();
        int CSOFFSET = TimeZone.getTimeZone(NmsUtil.getCSTimeZone()).getOffset(millis);
        int PROBEOFFSET = TimeZone.getDefault().getOffset(millis);

        // For example, a CS offset of 19800000 and a local offset of 0 give a diff of 19800000,
        // which adds 5.5 hours to each DATETIME value.
        int diff = CSOFFSET - PROBEOFFSET;

        TableDefinition td = null;
        try {
            td=MetaDataUtil.getTableDefinitionByName(archiveTable);
            List columns = td.getColumnList();
            for(int i=0; i < columns.size();i++) {
                ColumnDefinition cd=(ColumnDefinition)columns.get(i);
                String columnName=cd.getColumnName();
                if(cd.getDataType().equals("DATETIME")) {
                    // DATEADD with the ms unit shifts the column by diff milliseconds.
                    sb.append("DATEADD(ms,"+diff+","+columnName+") ,");
                }
                else {
                    sb.append(columnName).append(" ,");
                }
            }
            //remove the comma
            sb.deleteCharAt(sb.length()-1);
        }catch(Exception e) {
            DistributedLogManager.DISTERR.fail(NmsUtil.GetString("Exception while getting table information for "+ archiveTable) , e);
        }
    }

    /**
     * Splits a millisecond offset into whole hours and remaining minutes, as the static
     * initializer does. For example, 19800000 gives "+5:30".
     */
    private String getFormatedTZ(int offSet) {
        String tz = null;
        if(offSet >0) {
            tz = "+";
        }
        int totalminutes = offSet / 60000;
        int hours        = totalminutes / 60;
        int minutes      = totalminutes % 60;
        tz += (hours + ":" + minutes);
        return tz;
    }

    /**
     * Compares the central database name with "mssql", ignoring case.
     */
    private boolean isCentralMssql() {
        String db = NmsUtil.getCentralDBName();
        if(db.toLowerCase().equals("mssql")) return true;
        return false;
    }

    /**
     * Copies a finished data file into the FileHandler data directory under the same file name.
     * With any file storage type other than 2 it copies nothing and returns true.
     */
    private boolean copyToRemoteServer(String srcFile, String dataFileName) {
        OutputStream ops = null;
        FileInputStream fis = null;
        try {
            FileHandler fHandle = new FileHandler(FileHandler.getFilePath("communication"+File.separator+"archivedata"+File.separator+"data"));
            if(FileHandler.getFileStorageType()==2) {
                // Copies in 100-byte chunks; each write uses only count bytes, so a short final
                // read is handled.
                final int BUFFER=100;
                byte[] data = new byte[BUFFER];
                int count = 0;
                //Read data from src
                fis = new FileInputStream(srcFile);

                //write to the destination location
                if (!fHandle.exists()) fHandle.mkdirs();
                // The directory handle above is reused to point at the destination file inside it.
                fHandle = new FileHandler(FileHandler.getFilePath("communication"+File.separator+"archivedata"+File.separator+"data"+File.separator+dataFileName));
                ops=fHandle.getOutputStream();
                while((count=fis.read(data,0,BUFFER))!= -1) {
                    ops.write(data,0,count);
                }
                ops.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any read, write or directory failure prints the stack trace and returns false.
            return false;
        }
        finally {
            try {
                if(fis != null) fis.close();
            }catch(Exception noop) { /*No Op*/ }
            try {
                if(ops != null) ops.close();
            }catch(Exception noop) { /*No Op*/ }
        }
        // Also reached when no copy was made because the storage type is not 2.
        return true;
    }

}
