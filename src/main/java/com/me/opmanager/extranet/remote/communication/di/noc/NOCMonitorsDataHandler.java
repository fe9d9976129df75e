/*
 * Receives two kinds of probe monitor data on Central. Zip archives passed to
 * setRequest(Properties) go on a queue that one daemon thread drains, importing each zip into the
 * tables its entry names give, within one transaction. Monitor events arrive through SPPNOCHandler
 * as DataObjects whose Map is dispatched by its operation to SQL, persistence or map calls.
 * getInstance builds the single instance, which registers for every MONITOR_DATA_IDS type and
 * starts the thread; shutDown undoes both, and archives offered afterwards are not queued.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.MonitorDataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Central half of the probe's monitor data.
 * Archives (from FileCollector): each received zip is queued and imported by one worker thread. Every file in it,
 * named "lookupTable,start,end" (or "HP_table,millis"), holds tab-separated rows (null as \N or null) that are
 * inserted, in column order, into that table; one transaction per zip, deleted once imported.
 * Monitor events (from RegionalMonitorsDataHandler): registered for every type of MONITOR_DATA_IDS and applied
 * as MonitorDataTransferID describes.
 */
public class NOCMonitorsDataHandler implements ModuleListener, MonitorDataTransferID {

    private static NOCMonitorsDataHandler instance = null;

    /**
     * Filled by setRequest and drained only by worker, so zips are imported one at a time in
     * arrival order.
     */
    private final LinkedBlockingQueue<Properties> archives = new LinkedBlockingQueue<Properties>();
    private final Thread worker;
    /**
     * Volatile so that the worker and setRequest see shutDown's change without locking.
     */
    private volatile boolean running = true;

    public static synchronized NOCMonitorsDataHandler getInstance() {
        if (instance == null) {
            instance = new NOCMonitorsDataHandler();
        }
        return instance;
    }

    private NOCMonitorsDataHandler() {
        // A failed registration is logged and the remaining ids are still registered; events of
        // that id then never reach this listener.
        for (int id : MONITOR_DATA_IDS) {
            try {
                SPPNOCHandler.getInstance().registerForNotification(id, this);
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Unable to register for the monitor data " + id, e);
            }
        }
        worker = new Thread(new Runnable() {
            public void run() {
                // running is checked only between archives; shutDown's interrupt makes a blocked
                // take throw, which ends the thread.
                while (running) {
                    try {
                        importArchive(archives.take());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "NOCMonitorsDataHandler");
        worker.setDaemon(true);
        worker.start();
    }

    /** An archive received from a probe: regionID, zipFileName (full path), fileName. */
    public void setRequest(Properties archive) {
        // Archives without zipFileName, or offered after shutDown, are ignored without a log
        // entry.
        if (running && archive != null && archive.getProperty("zipFileName") != null) {
            archives.offer(archive);
        }
    }

    public void setRequest(DataObject dataObject) {
        Object data = dataObject.getObjectData();
        // The object data must be the Map built by RegionalMonitorsDataHandler.send: OPERATION
        // plus that operation's arguments.
        if (!(data instanceof Map)) {
            DistributedLogManager.DISTERR.fail("Monitor data " + dataObject.getNotificationType() + " from "
                    + dataObject.getRegionID() + " without operation dropped", null);
            return;
        }
        Map map = (Map) data;
        // String.valueOf makes a missing operation the text null, so the equals calls in apply
        // never see a null receiver.
        String operation = String.valueOf(map.get(OPERATION));
        try {
            apply(operation, map);
            DistributedLogManager.DISTOUT.log("Monitor event " + operation + " (" + dataObject.getNotificationType() + ") of "
                    + dataObject.getRegionID() + " applied", 4);
        } catch (Exception e) {
            // Any failure, including an unknown operation, is logged with the whole map and the
            // event is dropped without retry.
            DistributedLogManager.DISTERR.fail("Unable to apply the monitor event " + operation + " of " + dataObject.getRegionID() + ": " + map, e);
        }
    }

    private void apply(String operation, Map map) throws Exception {
        // These operations carry a finished SQL statement that is run as is; a null or blank one
        // is skipped.
        if (operation.equals(OP_ARCHIVE) || operation.equals(OP_QUERY) || operation.equals(OP_IPSLA_ARCHIVE)) {
            String query = (String) map.get(QUERY);
            if (query != null && !query.trim().equals("")) {
                RelationalAPI.getInstance().execute(query);
            }
        } else if (operation.equals(OP_DATA)) {
            DataAccess.update((com.adventnet.persistence.DataObject) map.get(DATA));
        } else if (operation.equals(OP_CLEANUP)) {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) map.get(DATA);
            String tables = (String) map.get(TABLES);
            // TABLES is a comma-separated list; e.g. "A, B" gives A and B after trimming. A null
            // list becomes "", whose one empty name is skipped by the blank test below.
            for (String table : (tables == null ? "" : tables).split(",")) {
                Iterator rows = table.trim().equals("") ? null : dObj.getRows(table.trim());
                while (rows != null && rows.hasNext()) {
                    DataAccess.delete((Row) rows.next());
                }
            }
        } else if (operation.equals(OP_CREATE_TABLE)) {
            createTable((String) map.get(COPY_TABLE), (String) map.get(NEW_TABLE));
        } else if (operation.equals(OP_META_TABLE)) {
            // The new table is LOOKUP followed by SUFFIX, e.g. Stats and _1 give Stats_1; a
            // missing suffix throws NullPointerException instead of creating a table ending in
            // null.
            createTable((String) map.get(LOOKUP), (String) map.get(LOOKUP) + Objects.requireNonNull(map.get(SUFFIX), SUFFIX));
        } else if (operation.equals(OP_DELETE_CRITERIA)) {
            DataAccess.delete((Criteria) map.get(CRITERIA));
        } else if (operation.equals(OP_UPDATE_QUERY)) {
            DataAccess.update((UpdateQuery) map.get(UPDATE_QUERY));
        } else if (operation.equals(OP_IPSLA_VIEW)) {
            String mapName = (String) map.get(MAP_NAME);
            MapAPI mapAPI = (MapAPI) NmsWrapperUtil.getAPI("MapAPI");
            // The map is created only on the first event for it; symbols for the source and each
            // target are added on every event.
            if (!mapAPI.doesTheMapExist(mapName)) {
                Properties p = new Properties();
                p.setProperty("type", String.valueOf(map.get(TYPE)));
                p.setProperty("sourceDevice", String.valueOf(map.get(SOURCE_DEVICE)));
                mapAPI.addMap(mapName, p);
            }
            addSymbol(mapAPI, mapName, map.get(SOURCE_DEVICE));
            List targets = (List) map.get(TARGET_DEVICES);
            for (int i = 0; targets != null && i < targets.size(); i++) {
                addSymbol(mapAPI, mapName, targets.get(i));
            }
        } else if (operation.equals(OP_IPSLA_DELETE)) {
            MapAPI mapAPI = (MapAPI) NmsWrapperUtil.getAPI("MapAPI");
            // Without SYMBOL the whole map is deleted, otherwise only that symbol.
            if (map.get(SYMBOL) == null) {
                mapAPI.deleteMap((String) map.get(MAP_NAME));
            } else {
                mapAPI.deleteSymbol((String) map.get(MAP_NAME), (String) map.get(SYMBOL));
            }
        } else if (operation.equals(OP_FILEFOLDER_ALARM)) {
            // nothing in this code base acts on it on Central: the notice is logged
            DistributedLogManager.DISTOUT.log("File/folder monitor alarm " + map.get(ID) + " of device " + map.get(DEVICE_ID), 2);
        } else {
            throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    private static void addSymbol(MapAPI mapAPI, String mapName, Object device) {
        if (device != null) {
            Properties p = new Properties();
            p.setProperty("name", device.toString());
            mapAPI.addSymbol(mapName, p);
        }
    }

    private static void createTable(String copyTable, String newTable) throws SQLException {
        // Copies copyTable's structure under newTable; IF NOT EXISTS makes a repeated event a
        // no-op. Both names pass through name() because they are spliced into the SQL text.
        RelationalAPI.getInstance().execute("CREATE TABLE IF NOT EXISTS " + name(newTable) + " (LIKE " + name(copyTable) + " INCLUDING ALL)");
    }

    /** A table name from the probe, as an SQL identifier. */
    private static String name(String table) throws SQLException {
        // Only word characters (letters, digits, underscore) are accepted: Stats_1 passes, while
        // a;b or null throws SQLException.
        if (table == null || !table.matches("\\w+")) {
            throw new SQLException("Invalid table name " + table);
        }
        return table;
    }

    private void importArchive(Properties archive) {
        String zipFileName = archive.getProperty("zipFileName");
        String regionID = archive.getProperty("regionID");
        int rows = 0;
        try (ZipFile zip = new ZipFile(zipFileName); Connection c = RelationalAPI.getInstance().getConnection()) {
            // With auto-commit off, every file of one zip goes into a single transaction: all rows
            // of the archive are stored or none.
            c.setAutoCommit(false);
            try {
                Enumeration entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    if (!entry.isDirectory()) {
                        // The table is the entry's base name up to the first comma:
                        // dir/Stats,100,200 gives Stats, and HP_Stats,100 loses its HP_ prefix
                        // below and also gives Stats.
                        String table = new File(entry.getName()).getName().split(",")[0];
                        table = table.startsWith("HP_") ? table.substring(3) : table;
                        BufferedReader in = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8));
                        rows += importRows(c, name(table), in);
                    }
                }
                c.commit();
            } catch (Exception e) {
                // Rolls back before rethrowing so nothing of a failed zip remains; the outer catch
                // logs it and the zip stays on disk, not requeued.
                c.rollback();
                throw e;
            }
        } catch (Exception e) {
            DistributedLogManager.archive.fail("Unable to import the archive " + zipFileName + " of probe " + regionID, e);
            return;
        }
        // The zip is deleted only after a successful commit.
        new File(zipFileName).delete();
        DistributedLogManager.archive.log("ARCHIVE IMPORTED : " + rows + " rows of " + zipFileName + " from probe : " + regionID, 2);
    }

    private static int importRows(Connection c, String table, BufferedReader in) throws Exception {
        PreparedStatement ps = null;
        int columns = 0;
        int rows = 0;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("")) {
                    continue;
                }
                // Limit -1 keeps trailing empty fields: a, tab, tab gives three values, not one.
                String[] values = line.split("\t", -1);
                // The first non-empty line fixes the column count and builds INSERT INTO table
                // VALUES (?, ?, ...) with one marker per value, so values fill columns in table
                // order.
                if (ps == null) {
                    columns = values.length;
                    StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
                    for (int i = 1; i < columns; i++) {
                        sql.append(", ?");
                    }
                    ps = c.prepareStatement(sql.append(")").toString());
                }
                // Each row must have that count; a mismatch throws and rolls back the whole
                // archive. The row number counts non-empty lines from 1.
                if (values.length != columns) {
                    throw new SQLException("Row " + (rows + 1) + " of " + table + " has " + values.length + " values, not " + columns);
                }
                for (int i = 0; i < columns; i++) {
                    // \N or the text null give SQL NULL; every other value is passed as a string
                    // with Types.OTHER.
                    boolean isNull = values[i].equals("\\N") || values[i].equals("null");
                    ps.setObject(i + 1, isNull ? null : values[i], Types.OTHER);
                }
                ps.addBatch();
                // Sent in batches of 500: e.g. 1200 rows run as 500, 500 and, after the loop, 200.
                if (++rows % 500 == 0) {
                    ps.executeBatch();
                }
            }
            // ps stays null for an entry with only empty lines, which inserts nothing and adds 0
            // rows.
            if (ps != null) {
                ps.executeBatch();
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        return rows;
    }

    public int getModuleID() {
        return MONITOR_DATA_IDS[0];
    }

    /** Deregisters and stops the import thread; queued archives stay on disk. */
    public void shutDown() {
        // Same class lock as getInstance, so clearing instance cannot interleave with creating
        // one, and a second call returns at once.
        synchronized (NOCMonitorsDataHandler.class) {
            if (!running) {
                return;
            }
            running = false;
            if (instance == this) {
                instance = null;
            }
        }
        // Queued archives are not imported after this, and their zips remain on disk.
        for (int id : MONITOR_DATA_IDS) {
            SPPNOCHandler.getInstance().deRegister(id);
        }
        worker.interrupt();
    }
}
