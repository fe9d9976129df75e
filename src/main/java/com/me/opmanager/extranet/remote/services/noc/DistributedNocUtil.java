/*
 * Tracks the state of regional probe servers and serves lookups about them. Region names and IP
 * addresses come from pooled prepared statements. An in-memory map of per-probe primary and
 * standby state is rebuilt from the database or patched by update calls, and each change pushes
 * up/down counts or the central status to every connected client session. Client GET requests are
 * relayed to a probe's URL and the reply is streamed back, and per-probe build numbers are
 * recorded in ProbeDetails. The singleton constructor registers the three queries; the lookup
 * methods fetch statements by the IDs it stores.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.virtual.xen.util.XenUtil;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DistributedNocUtil {

    /**
     * Taken from NmsWrapperUtil in the constructor; every prepared-statement lookup and
     * getPatchVersionForSUM run through it.
     */
    private ConnectionPool pool = null;

    /**
     * Statement IDs handed back by the pool at registration; each stays -1 if the constructor
     * fails before reaching its query.
     */
    private int idToGetRegionName = -1;
    private int idToGetIpAddress = -1;
    private int idToGetStatusOfAllRegions = -1;
    private static boolean centralStatus = true;
    /**
     * Region name to Probe entry. It is volatile because updateProbeCache replaces the whole map
     * at once, and other threads must see the new reference.
     */
    private volatile Map probeStatus = new HashMap();

    /**
     * Static cache of probe MOID to last known build number, kept as a string, so ProbeDetails is
     * queried only on the first call for each MOID.
     */
    private static Properties buildProps = new Properties();

    public DistributedNocUtil() {
        try {
            this.pool = NmsWrapperUtil.getConnectionPool();
            String query;

            // Matches the device's PROBEID against RegionalServerInfo.STARTID, so a device name
            // resolves to the name of the region whose start ID equals its probe ID.
            query = "select RegionalServerInfo.NAME from RegionalServerInfo,ManagedObject where ManagedObject.PROBEID=RegionalServerInfo.STARTID and ManagedObject.NAME = ?";
            this.idToGetRegionName = pool.getPreparedStatementID(query);

            query = "select IPADDRESS from TopoObject where NAME = ?";
            this.idToGetIpAddress = pool.getPreparedStatementID(query);

            // Returns one row per region and server mode. updateProbeCache needs a region's
            // PRIMARY row to come before its other rows, because a PRIMARY row replaces whatever
            // entry is already cached under that name.
            query = "SELECT ManagedObject.Name,fo.STATUS as SERVERSTATUS,ManagedObject.status,fo.ServerMode FROM ManagedObject INNER JOIN RegionalServerInfo ON ManagedObject.NAME=RegionalServerInfo.NAME INNER JOIN FailoverDetails fo ON ManagedObject.MOID = fo.ID "
                    + "  WHERE ManagedObject.TYPE='Region' ORDER BY SERVERMODE";
            this.idToGetStatusOfAllRegions = pool.getPreparedStatementID(query);

            // Fills probeStatus at construction so that isProbeUp and getProbeCount have data
            // before any update arrives.
            updateProbeCache();
        } catch (Exception exp) {
            // Failures are only printed, and the instance is still created and returned by
            // getInstance.
            exp.printStackTrace();
        }
    }

    private static DistributedNocUtil handle = null;

    /**
     * Lazy singleton; the synchronized method ensures the queries are registered with the pool
     * only once.
     */
    public static synchronized DistributedNocUtil getInstance() {
        if (handle == null) {
            handle = new DistributedNocUtil();
        }
        return handle;
    }

    /**
     * Returns IPADDRESS from the first matching TopoObject row, or null when nothing matches or on
     * any error. The wrapper goes back to the pool in finally on every path.
     */
    public String getIpAddressForMOName(String moName) {
        String ipAddress = null;
        ResultSet rs = null;
        PreparedStatementWrapper wrapper = null;
        try {
            wrapper = pool.fetchPreparedStatement(this.idToGetIpAddress);
            PreparedStatement stmtToGetIpAddress = wrapper.getPreparedStatement();
            stmtToGetIpAddress.setString(1, moName);
            rs = stmtToGetIpAddress.executeQuery();
            if (rs.next()) {
                ipAddress = rs.getString("IPADDRESS");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            try {
                // rs is still null if the fetch or execute failed; the empty catch absorbs the
                // error close then raises.
                rs.close();
            } catch (Exception exp) {
            }
            pool.returnPreparedStatement(wrapper);
        }
        return ipAddress;
    }

    /**
     * Same pattern as getIpAddressForMOName, but reads the region name by column index; returns
     * null when there is no match or on error.
     */
    public String getRegionName(String moName) {
        String regionName = null;
        ResultSet rs = null;
        PreparedStatementWrapper wrapper = null;
        try {
            wrapper = pool.fetchPreparedStatement(this.idToGetRegionName);
            PreparedStatement stmtToGetRegionName = wrapper.getPreparedStatement();
            stmtToGetRegionName.setString(1, moName);
            rs = stmtToGetRegionName.executeQuery();
            if (rs.next()) {
                regionName = rs.getString(1);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception exp) {
            }
            pool.returnPreparedStatement(wrapper);
        }
        return regionName;
    }

    /**
     * checkOut locks the region object before it is changed, and the method lock serializes calls
     * made through this instance. If no object exists under regionID, nothing is written.
     */
    public synchronized void setUpdateTime(String regionID, long time) {
        try {
            TopoAPI api = NmsWrapperUtil.getTopoAPI();
            ManagedObject obj = api.checkOut(regionID); //locking the object.
            if (obj != null) {
                RegionalServerInfo regionalServerObj = (RegionalServerInfo) obj;
                regionalServerObj.setLastUpdateTime(time);
                api.updateObject(regionalServerObj, false, true);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Reads without checking the object out. Returns 0 when the region is missing or the lookup
     * fails.
     */
    public long getUpdateTime(String regionID) {
        long updateTime = 0;
        try {
            TopoAPI api = NmsWrapperUtil.getTopoAPI();
            ManagedObject obj = api.getByName(regionID);//To-Do : Need to lock the object ??
            if (obj != null) {
                updateTime = ((RegionalServerInfo) obj).getLastUpdateTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateTime;
    }

    /**
     * The token chooses how the probe ID is found. "probeID" parses the value directly,
     * "deviceName" reads it from the named managed object, and "entityID" first resolves the Xen
     * master's name. Any other token leaves URL and name empty.
     */
    public Properties getProbeInfoForDevice(String probeReqToken, String probeReqValue) {

        Properties p = new Properties();

        try {
            String probeURL = "";
            String probeName = "";
            String probeApiKey = "";

            if (probeReqToken.equals("probeID")) {
                probeURL = RegionalServerHandler.getInstance().getProbeURL(Long.parseLong(probeReqValue));
                probeName = MODBUtil.getInstance().getMONameForId(Long.parseLong(probeReqValue));
            } else if (probeReqToken.equals("deviceName")) {
                TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                ManagedObject mo = api.getByName(probeReqValue);
                probeURL = RegionalServerHandler.getInstance().getProbeURL(mo.getProbeID());
                probeName = MODBUtil.getInstance().getMONameForId(mo.getProbeID());
            } else if (probeReqToken.equals("entityID")) {
                String moName = XenUtil.getInstance().getXenMaster(Long.parseLong(probeReqValue));
                TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                ManagedObject mo = api.getByName(moName);
                probeURL = RegionalServerHandler.getInstance().getProbeURL(mo.getProbeID());
                probeName = MODBUtil.getInstance().getMONameForId(mo.getProbeID());
            }
            // The returned instance is not kept; only the static probeApiKeys map is read.
            UserCacheUtil.getInstance();
            probeApiKey = (String) UserCacheUtil.probeApiKeys.get(probeName);
            // Properties rejects null values. So when no key is cached for probeName, this put
            // throws, the error is printed, and the result holds neither entry.
            p.put("probeApiKey", probeApiKey);
            p.put("ProbeURL", probeURL);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * True only when the "apiReqToProbe" setting equals "true" in any case; a missing setting
     * counts as false.
     */
    public static boolean callProbe() {
        String callProbe = (String) OpManagerServerUtil.systemSettingsProps.get("apiReqToProbe");
        return callProbe != null && callProbe.equalsIgnoreCase("true");
    }

    /**
     * Both branches call openConnection; the https cast only checks the type. The connection is
     * returned unconnected so callers can still set the method and headers.
     */
    public HttpURLConnection getConnection(String url) throws Exception {
        HttpURLConnection conn = null;
        URL urlForRequest = new URL(url);
        if (url.startsWith("https")) {
            conn = (HttpsURLConnection) urlForRequest.openConnection();
        } else {
            conn = (HttpURLConnection) urlForRequest.openConnection();
        }
        return conn;
    }

    /**
     * Held per thread because the singleton serves concurrent requests; the error reply in
     * handleCSRequest reads the URL the current thread stored.
     */
    private final ThreadLocal<String> probeURL = ThreadLocal.withInitial(() -> "");

    /**
     * Builds the target as probe URL + request URI + "?" (unless the URI already ends with it) +
     * probeApiKey, then "&" and the original query string. For example, P, /api/x, key K and query
     * a=1 give P/api/x?probeApiKey=K&a=1.
     */
    public HttpURLConnection getProbeConnection(HttpServletRequest request) throws Exception {
        HttpURLConnection probeURLConn = null;
        String probeReqToken = request.getParameter("probeReqToken");
        String probeReqValue = request.getParameter("probeReqValue");
        Properties p = getProbeInfoForDevice(probeReqToken, probeReqValue); // Method to get the ProbeURL.
        // A missing ProbeURL stores null, which the concatenation below turns into the text
        // "null".
        this.probeURL.set((String) p.get("ProbeURL"));
        String probeApiKey = (String) p.get("probeApiKey");
        String uri = request.getRequestURI();
        String queryString = request.getQueryString(); //querystrings for the request
        uri = probeURL.get() + uri;
        uri = uri
                + ((uri.endsWith("?") == true) ? "" : "?")                   //No I18N
                + "probeApiKey=" + probeApiKey;                              //No I18N
        if ((queryString != null) && (!queryString.equals(""))) {
            uri = uri + "&" + queryString;                                   //No I18N
        }
        probeURLConn = getConnection(uri);
        // Copies each incoming header onto the outgoing request so the probe receives the client's
        // headers as sent.
        Enumeration<String> headerNames = request.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String header = headerNames.nextElement();
                String headerValue = request.getHeader(header);
                probeURLConn.setRequestProperty(header, headerValue);
            }
        }
        return probeURLConn;
    }

    /**
     * Serves only sessions flagged isAPIClient. It relays the request to the probe as a GET and
     * streams back either the success body or the error body. Any failure along the way ends in a
     * JSON error holding the probe URL this thread used.
     */
    public void handleCSRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // getSession creates a session when none exists; a missing attribute is treated as false.
        boolean isApiclient = request.getSession().getAttribute("isAPIClient") == null ? false : (boolean) request.getSession().getAttribute("isAPIClient"); //Validating the api-client for request dispatching to probeserver or standalone

        if (!isApiclient) {
            DistributedLogManager.DISTERR.fail("Not client call so dropping the request", null); //No I18N
            // Dropped requests get no body written.
            return;
        }
        try {

            String fileName = "";
            HttpURLConnection conection = getProbeConnection(request);
            conection.setRequestMethod("GET");
            int responseCode = conection.getResponseCode();
            InputStream is = null;

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String contentType = conection.getContentType();
                String contentDispos = conection.getHeaderField("Content-disposition");

                // The probe's content type is passed through, falling back to JSON when the probe
                // sends none.
                if (contentType == null) {
                    contentType = "application/json";
                }
                if (contentDispos != null) {
                    response.setHeader("Content-Disposition", contentDispos);
                    // index > 0 requires text before "filename=". With "attachment;
                    // filename=report.pdf", index is 12 and the substring from 21 gives
                    // "report.pdf". A name without ".pdf" is reset to empty.
                    int index = contentDispos.indexOf("filename=");
                    if (index > 0) {
                        fileName = contentDispos.substring(index + 9, contentDispos.length());
                        if (!fileName.contains(".pdf")) {
                            fileName = "";
                        }
                    }
                }
                response.setContentType(contentType);
                // setDateHeader takes milliseconds since the epoch, so 5000 gives a date long past
                // and clients treat the response as already expired.
                response.setDateHeader("Expires", 5000L);    //No I18N

                try {
                    // The probe's Content-Encoding is not copied to the response, so gzip bodies
                    // are decompressed here before relaying.
                    if ("gzip".equals(conection.getContentEncoding())) { //No I18N
                        is = new GZIPInputStream(conection.getInputStream());
                    } else {
                        is = conection.getInputStream();
                    }
                } catch (Exception e) {
                    DistributedLogManager.DISTERR.fail("Exception while creating stream :: ", e);  //No I18N
                    // Returns without writing anything to the response.
                    return;
                }
            } else {
                // For non-200 replies the error body is relayed. getErrorStream can be null when
                // the probe sent no body, and the copy loop then fails into the outer catch.
                try {
                    if ("gzip".equals(conection.getContentEncoding())) { //No I18N
                        is = new GZIPInputStream(conection.getErrorStream());
                    } else {
                        is = conection.getErrorStream();
                    }
                } catch (Exception e) {
                    DistributedLogManager.DISTERR.fail("Exception while creating stream :: ", e); //No I18N
                    return;
                }
                // Logged, but the error body is still streamed below; the probe's status code is
                // not copied to the response.
                DistributedLogManager.DISTERR.fail("GET NOT WORKED", null); //No I18N
            }

            // Copies the body in 4096-byte chunks; try-with-resources closes the servlet output
            // stream.
            try (OutputStream outi = response.getOutputStream()) {
                int bytesRead = -1;
                byte[] buffer = new byte[4096];
                while ((bytesRead = is.read(buffer)) != -1) {
                    outi.write(buffer, 0, bytesRead);
                }
                outi.flush();
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Exception while reading the Stream", null);
                // Rethrown so the outer catch also logs it and attempts the JSON error reply.
                throw e;
            }
        } catch (Exception e) {
            response.setContentType("application/json"); //No I18N
            response.setCharacterEncoding("UTF-8"); //No I18N

            response.getWriter().write(new JSONObject().put("error", new JSONObject().put("probeURL", probeURL.get())).toString()); //No I18N

            DistributedLogManager.DISTERR.fail("Exception while sending request to Probe :: ", e); //No I18N
        }
    }

    /**
     * Counts every cached probe whose status is 5 as Up and all others as Down; an empty map
     * yields "0" for both.
     */
    public Properties getProbeCount() {
        Properties counts = new Properties();
        int up = 0;
        int down = 0;
        Set<String> s = probeStatus.keySet();
        Probe curr;
        for (String key : s) {
            curr = (Probe) probeStatus.get(key);
            if (curr.status == 5) {
                up++;
            } else {
                down++;
            }
        }
        counts.setProperty("Up", Integer.toString(up)); //No I18N
        counts.setProperty("Down", Integer.toString(down)); //No I18N
        return counts;
    }

    /**
     * Builds a fresh map and assigns it to probeStatus only after every row is read, so readers
     * never see a partial map. On failure the previous map stays in place and no notification is
     * sent.
     */
    public void updateProbeCache() {
        Map cache = new HashMap();
        ResultSet rs = null;
        PreparedStatementWrapper wrapper = null;
        try {
            wrapper = pool.fetchPreparedStatement(this.idToGetStatusOfAllRegions);
            PreparedStatement stmtToGetStaus = wrapper.getPreparedStatement();
            rs = stmtToGetStaus.executeQuery();
            while (rs.next()) {
                // STATUS is the ManagedObject status, because the failover status is aliased to
                // SERVERSTATUS.
                int status = rs.getInt("STATUS"); //No I18N
                String name = rs.getString("NAME"); //No I18N
                String state = rs.getString("SERVERSTATUS"); //No I18N
                String serverMode = rs.getString("SERVERMODE"); //No I18N
                // The Probe's status comes from the managed object; the message is always empty
                // here.
                Probe cur = new Probe(status);
                String message = "";
                if (serverMode.equals("PRIMARY")) {
                    cur.primary = new ServerMode(message, state);
                    cur.standBy = null;
                } else {
                    // A non-PRIMARY row reuses the entry made by an earlier PRIMARY row for the
                    // same name. Without one, it starts a new entry that holds only a standby.
                    if (cache.containsKey(name)) {
                        cur = (Probe) cache.get(name);
                    }
                    cur.standBy = new ServerMode(message, state);
                }
                cache.put(name, cur);
            }
            probeStatus = cache;
            sendConnectionStatustoClient();
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception exp) {
            }
            pool.returnPreparedStatement(wrapper);
        }
    }

    /**
     * Changes the cached Probe in place. An unknown name triggers a full reload, which notifies
     * clients itself before the notification at the end. Only the branch for the given serverMode
     * is touched.
     */
    public void updateCache(int status, String name, String state, String serverMode) {
        if (probeStatus.containsKey(name)) {
            Probe curr = (Probe) probeStatus.get(name);
            String message = "";
            if (serverMode.equals("PRIMARY")) {
                if (curr.primary != null) {
                    curr.primary.state = state;
                    curr.primary.message = message;
                } else {
                    curr.primary = new ServerMode(message, state);
                }
                // Status becomes 1 only when the primary is shutting down and the standby is
                // absent or also SHUTDOWN. For example, primary SHUTDOWN with a standby in any
                // other state leaves status unchanged.
                if ("SHUTDOWN".equals(state) && (curr.standBy == null || curr.standBy.state.equals("SHUTDOWN"))) { // No I18N
                    curr.status = 1;
                }
            } else {
                if (curr.standBy != null) {
                    curr.standBy.message = message;
                    curr.standBy.state = state;
                } else {
                    curr.standBy = new ServerMode(message, state);
                }
                // Mirror of the primary rule: status becomes 1 only when this standby reports
                // SHUTDOWN and the primary is absent or SHUTDOWN.
                if ((curr.primary == null || "SHUTDOWN".equals(curr.primary.state)) && "SHUTDOWN".equals(state)) { // No I18N
                    curr.status = 1;
                }
            }
        } else {
            updateProbeCache(); //This case is for New RegionalServerInfo entry can't update only that .
        }
        sendConnectionStatustoClient();
    }

    /**
     * Returns true only when a cached probe's status actually changes, and stores the new value
     * either way. An unknown name reloads the cache and returns false. No client notification is
     * sent here.
     */
    public boolean changeStatus(int status, String probeName) {
        boolean isDiff = false;
        if (probeStatus.containsKey(probeName)) {
            Probe curr = (Probe) probeStatus.get(probeName);
            if (curr.status != status) {
                isDiff = true;
            }
            curr.status = status;
        } else {
            updateProbeCache();
        }
        return isDiff;
    }

    /**
     * Returns localized up or down text based on the flag kept by SPPRegionalSession.
     */
    public String getCentralStatus() {
        return SPPRegionalSession.centralStatus ? NmsUtil.GetString("webclient.widget.up") : NmsUtil.GetString("webclient.widget.down");
    }

    /**
     * Role 1 sends the Up/Down probe counts and role 2 sends the central status text. Any other
     * role sends an empty object, all wrapped under "opm_ShowEnterpriseStatus" to every connected
     * session.
     */
    public void sendConnectionStatustoClient() {
        try {
            Properties prop = new Properties();
            if (NmsUtil.getServerRole() == 1) {
                prop = getProbeCount();
            } else if (NmsUtil.getServerRole() == 2) {
                prop.put("CentralStatus", SPPRegionalSession.centralStatus ? NmsUtil.GetString("webclient.widget.up") : NmsUtil.GetString("webclient.widget.down")); //No I18N
            }
            JSONObject dataObj = propertiesToJSONObject(prop);
            JSONObject notifObj = new JSONObject();
            notifObj.put("opm_ShowEnterpriseStatus", dataObj); //No I18N
            PNSProvider.sendToAllConnectedSessions(notifObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts nested Properties recursively into nested JSON objects; other values are put
     * unchanged.
     */
    public JSONObject propertiesToJSONObject(Properties prop) throws Exception {
        JSONObject jsonObj = new JSONObject();
        for (Map.Entry entry : prop.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Properties) {
                value = propertiesToJSONObject((Properties) value);
            }
            jsonObj.put(entry.getKey().toString(), value);
        }
        return jsonObj;
    }

    /**
     * The first call for a MOID either inserts a ProbeDetails row with the current build or caches
     * the stored build. Later calls update the row only when the current build is higher, so the
     * stored number never goes down. For example, cached 125 and current 126 update the row and
     * the cache to "126".
     */
    public static void storeProbeDetailsinDB(String moID) {
        boolean checkbuild = true;
        String buildNumber = NmsWrapperUtil.getBuildNumber();

        try {
            // A cache hit skips the database until the comparison below.
            if (buildProps.getProperty(moID) == null) {
                SelectQuery sq = new SelectQueryImpl(new Table("ProbeDetails"));
                sq.addSelectColumn(new Column("ProbeDetails", "*"));
                sq.setCriteria(new Criteria(new Column("ProbeDetails", "PROBEID"), Long.valueOf(moID), 0));
                DataObject obj = DataAccess.get(sq);
                if (obj.isEmpty()) {
                    Row r = new Row("ProbeDetails");
                    r.set("PROBEID", Long.valueOf(moID));
                    r.set("BUILD_NUMBER", Integer.parseInt(buildNumber));
                    obj.addRow(r);
                    DataAccess.add(obj);
                    buildProps.setProperty(moID, buildNumber);
                    // A newly inserted row already holds the current build, so the comparison is
                    // skipped.
                    checkbuild = false;
                } else {
                    Row r = obj.getFirstRow("ProbeDetails");
                    // Unboxes the column value, so the stored object must be an Integer.
                    int storedBuildNumber = (int) r.get("BUILD_NUMBER");
                    buildProps.setProperty(moID, String.valueOf(storedBuildNumber));
                }
            }
            if (checkbuild) {
                int storedBuildNumber = Integer.parseInt(buildProps.getProperty(moID));
                int currentBuildNumber = Integer.parseInt(buildNumber);
                if (storedBuildNumber < currentBuildNumber) {
                    SelectQuery sq = new SelectQueryImpl(new Table("ProbeDetails"));
                    sq.addSelectColumn(new Column("ProbeDetails", "*"));
                    sq.setCriteria(new Criteria(new Column("ProbeDetails", "PROBEID"), Long.valueOf(moID), 0));
                    DataObject obj = DataAccess.get(sq);
                    Row r = obj.getFirstRow("ProbeDetails");
                    r.set("BUILD_NUMBER", currentBuildNumber);
                    obj.updateRow(r);
                    DataAccess.update(obj);
                    buildProps.setProperty(moID, buildNumber);
                }
            }

        } catch (Exception e) {
            // Parse failures of moID or the build number end here as well.
            DistributedLogManager.DISTERR.fail("Error while adding the MOID " + moID + " for buid number " + buildNumber, e); //No I18N
        }
    }

    /**
     * Returns false, with a log entry, when the region is not cached; otherwise true only for
     * status 5.
     */
    public boolean isProbeUp(String regionName) {
        if (probeStatus == null || !probeStatus.containsKey(regionName)) {
            DistributedLogManager.DISTERR.fail("Probe status cache stored is not intialized", null); //No I18N
            return false;
        }
        return ((Probe) probeStatus.get(regionName)).status == 5;
    }

    /**
     * Remote addresses already seen, paired with the cached minimum build number they share.
     */
    private List remoteAddrList = new ArrayList();
    private long minBuildNumber = 0;

    /**
     * Only the first request from each new address recomputes the minimum. For example, A queries,
     * A again gets the cached value, and B queries again.
     */
    public long getProbeVersion(String remoteAddr) {
        if (!remoteAddrList.contains(remoteAddr)) {
            remoteAddrList.add(remoteAddr);
            minBuildNumber = getPatchVersionForSUM();
        }
        return minBuildNumber;
    }

    /**
     * Returns the lowest BUILD_NUMBER across all probes. With no rows MIN yields SQL NULL, which
     * getLong reads as 0, and errors also give 0.
     */
    private long getPatchVersionForSUM() {
        long ppmBuildNo = 0;
        ResultSet rs = null;

        String query = "SELECT MIN(BUILD_NUMBER) FROM ProbeDetails";
        try {
            rs = this.pool.executeQueryStmt(query);
            if (rs.next()) {
                ppmBuildNo = rs.getLong(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // close the resultSet
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        return ppmBuildNo;
    }
}
