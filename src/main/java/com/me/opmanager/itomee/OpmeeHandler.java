/*
 * Holds an in-memory cache of probes, the ManagedObject rows of type Region, and of customers from
 * CustomerInfo, and answers lookups from it. doInitialize rebuilds all four maps from the
 * database; it runs once inside the private constructor and again in reInitializeCache, which also
 * tells every connected client session to refresh its probe details. The lookup methods read the
 * shared maps and build fresh result collections on every call. The join methods return SQL
 * fragments that attach probe or customer names to another query, choosing the customer table only
 * on an MSP central server when the caller asks for it.
 */
package com.me.opmanager.itomee;

import com.adventnet.nms.util.NmsUtil;
import com.manageengine.server.pns.PNSProvider;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class OpmeeHandler {

    /**
     * Probe ID to a map of NAME, DISPLAYNAME, PROBEID and SITEID; two rows with the same PROBEID
     * leave only the later one.
     */
    private ConcurrentHashMap probes = null;
    /**
     * Keyed by SITEID; when several probes share a site, the last row read wins, so each site
     * resolves to only one probe.
     */
    private ConcurrentHashMap customerVsProbeID = null;
    private ConcurrentHashMap customers = null;
    private ConcurrentHashMap probeIDvsCustomerID = null;

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still build
     * only one handler and run one initial load.
     */
    private static OpmeeHandler opmeeHandle = null;

    private OpmeeHandler() {
        doInitialize();
    }

    public synchronized static OpmeeHandler getInstance() {
        if (opmeeHandle == null) {
            opmeeHandle = new OpmeeHandler();

        }

        return opmeeHandle;
    }

    /**
     * Reload must finish before the refresh push, so clients that react to it read the new cache.
     */
    public void reInitializeCache() {
        doInitialize();
        doRefreshClientData();
    }

    public void doRefreshClientData() {
        try {
            JSONObject dataObj = new JSONObject();
            // The message is a JSON object with an empty "refreshProbeDetails" member, sent as
            // text to all connected sessions; send failures are only printed.
            dataObj.put("refreshProbeDetails", new JSONObject());
            PNSProvider.sendToAllConnectedSessions(dataObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doInitialize() {
        ResultSet rs = null;
        try {

            String query = "SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region'";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            // New maps replace the old ones rather than being cleared, so readers that already
            // hold the old map keep iterating a consistent set.
            probes = new ConcurrentHashMap();
            customerVsProbeID = new ConcurrentHashMap();
            probeIDvsCustomerID = new ConcurrentHashMap();
            while (rs.next()) {
                String name = rs.getString("NAME");
                String displayName = rs.getString("DISPLAYNAME");
                String probeID = rs.getString("PROBEID");
                String siteID = rs.getString("SITEID");
                HashMap pDetails = new HashMap();
                pDetails.put("NAME", name);
                pDetails.put("DISPLAYNAME", displayName);
                pDetails.put("PROBEID", probeID);
                pDetails.put("SITEID", siteID);
                probes.put(probeID, pDetails);
                customerVsProbeID.put(siteID, probeID);
                probeIDvsCustomerID.put(probeID, siteID);

            }
            // The first result set is closed before rs is reused for the customer query; the
            // finally block closes whichever result set is still open.
            rs.close();
            String cquery = "SELECT * FROM CustomerInfo";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(cquery));
            // If the probe query throws, this line is never reached and customers keeps its
            // earlier contents, or stays null on the very first load.
            customers = new ConcurrentHashMap();
            while (rs.next()) {
                String customerID = rs.getString("CUSTOMERID");
                String customerName = rs.getString("CUSTOMERNAME");
                String orgnisation = rs.getString("ORGANISATION");
                String contactPerson = rs.getString("CONTACTPERSON");
                String contactEmail = rs.getString("CONTACTEMAIL");
                HashMap cDetails = new HashMap();
                cDetails.put("CUSTOMERID", customerID);
                cDetails.put("CUSTOMERNAME", customerName);
                // The customer details store the organisation under the key ORGNISATION, so
                // readers must use that exact spelling.
                cDetails.put("ORGNISATION", orgnisation);
                cDetails.put("CONTACTPERSON", contactPerson);
                cDetails.put("CONTACTEMAIL", contactEmail);
                customers.put(customerID, cDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

    }

    /**
     * Returns the probe detail maps themselves in a new list, in the map's iteration order.
     */
    public List getProbeList() {

        List probeList = new ArrayList();
        for (Iterator iterator = probes.values().iterator(); iterator.hasNext();) {

            probeList.add(iterator.next());
        }
        return probeList;
    }

    /**
     * On an MSP central server the map goes from customer ID to CUSTOMERNAME; otherwise it goes
     * from site ID to the display name of the probe cached for that site, e.g. site "5" mapped to
     * probe "12" whose DISPLAYNAME is "Branch-A" gives "5" to "Branch-A".
     */
    public Map getCustomerMap() {
        Map cMap = new HashMap();
        if (NmsUtil.isMSPCentral) {
            for (Iterator iterator = customers.keySet().iterator(); iterator.hasNext();) {
                String customerID = (String) iterator.next();
                String customerName = ((HashMap) customers.get(customerID)).get("CUSTOMERNAME").toString();
                cMap.put(customerID, customerName);
            }
            return cMap;
        }
        for (Iterator iterator = customerVsProbeID.keySet().iterator(); iterator.hasNext();) {
            String customerID = (String) iterator.next();
            String probeID = (String) customerVsProbeID.get(customerID);
            HashMap probe = (HashMap) probes.get(probeID);
            cMap.put(customerID, (String)probe.get("DISPLAYNAME"));
        }
        return cMap;
    }

    public Map getCustomerMapForWidget() {
        Map cMap = getCustomerMap();
        if (NmsUtil.isMSPCentral) {
            // Key "0" is added on top of the real entries as the widget's catch-all choice, with a
            // localized label that depends on the server mode.
            cMap.put("0", NmsUtil.GetString("webclient.settings.customer.all"));
        } else {
            cMap.put("0", NmsUtil.GetString("webclient.mapdata.view.Site"));
        }
        return cMap;
    }

    /**
     * Always resolves through site to probe, even on an MSP central server, and returns null when
     * either the site or its probe is not cached.
     */
    public String getCustomerDisplayName(long customerID) {
        String probeID = (String) customerVsProbeID.get(customerID + "");
        HashMap probe = probeID == null ? null : (HashMap) probes.get(probeID);
        return probe == null ? null : (String) probe.get("DISPLAYNAME");
    }

    public Vector getAllProbeNames() {
        Vector names = new Vector();
        for (Iterator it = probes.values().iterator(); it.hasNext();) {
            HashMap pDetails = (HashMap) it.next();
            names.addElement((String) pDetails.get("NAME"));
        }
        return names;
    }

    public Map getProbeNameVsDisplayName() {
        Map nameVsDisplay = new HashMap();
        for (Iterator iterator = probes.values().iterator(); iterator.hasNext();) {

            HashMap pDetails = (HashMap) iterator.next();
            nameVsDisplay.put(pDetails.get("NAME").toString(), pDetails.get("DISPLAYNAME").toString());
        }
        return nameVsDisplay;
    }

    /**
     * Probe ID strings are parsed into Long keys, so a non-numeric PROBEID throws
     * NumberFormatException; the map is rebuilt on every call.
     */
    public Map getProbeIDVsDisplayName() {
        Map idVsDisplay = new HashMap();
        for (Iterator iterator = probes.keySet().iterator(); iterator.hasNext();) {
            Object probeID = iterator.next();
            HashMap probe = (HashMap) probes.get(probeID);
            idVsDisplay.put(Long.valueOf(probeID.toString()), probe.get("DISPLAYNAME"));
        }
        return idVsDisplay;
    }

    public String getProbeDisplayName(long probeID) {
        // The long argument is boxed to a Long, which matches the keys built by
        // getProbeIDVsDisplayName; null comes back for an unknown ID.
        return (String) getProbeIDVsDisplayName().get(probeID);
    }

    public String getProbeDisplayName(String probeName) {
        return (String) getProbeNameVsDisplayName().get(probeName);
    }

    /**
     * An unknown probe has no entry, so Long.parseLong receives null and throws
     * NumberFormatException instead of returning a default.
     */
    public long getCustomerIDForProbe(long probeID) {
        return Long.parseLong((String) probeIDvsCustomerID.get(new String("" + probeID)));
    }

    /**
     * The alias columns are pasted into the SQL text as given. For example, with
     * fetchCustomerForMSP true on MSP central and no second column, "a.SITEID" yields an inner
     * join to CustomerInfo names on SITEID = a.SITEID; in all other calls without the MSP branch,
     * the join is to Region probes on SITEID only.
     */
    public String getProbeJoin(String aliasColumn, boolean fetchCustomerForMSP, boolean leftJoinNeeded, String secondCriteriaAliasColumn) {
        if (fetchCustomerForMSP && NmsUtil.isMSPCentral) {
            if (secondCriteriaAliasColumn != null) {
                if (leftJoinNeeded) {
                    return "LEFT JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS ON PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+secondCriteriaAliasColumn+" ";
                }
                return "INNER JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS ON PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+secondCriteriaAliasColumn+" ";
                
            } else {
                return " INNER JOIN (SELECT CUSTOMERNAME as PROBENAME, CUSTOMERNAME as PROBEDISPLAYNAME,CUSTOMERID AS SITEID FROM CustomerInfo) as ProbeDetails ON ProbeDetails.SITEID=" + aliasColumn + " ";
            }
        }
        return " INNER JOIN (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=" + aliasColumn + " ";
    }
    /**
     * Mirrors getProbeJoin, except that the site-only branches use LEFT JOIN, so rows whose site
     * has no matching probe or customer are kept with null names.
     */
    public String getAlertProbeJoin(String aliasColumn, boolean fetchCustomerForMSP, boolean leftJoinNeeded, String secondCriteriaAliasColumn) {
        if (fetchCustomerForMSP && NmsUtil.isMSPCentral) {
            if (secondCriteriaAliasColumn != null) {
                if (leftJoinNeeded) {
                    return "LEFT JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS ON PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+secondCriteriaAliasColumn+" ";
                }
                return "INNER JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS ON PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+secondCriteriaAliasColumn+" ";
                
            } else {
                return " LEFT JOIN (SELECT CUSTOMERNAME as PROBENAME, CUSTOMERNAME as PROBEDISPLAYNAME,CUSTOMERID AS SITEID FROM CustomerInfo) as ProbeDetails ON ProbeDetails.SITEID=" + aliasColumn + " ";
            }
        }
        return " LEFT JOIN (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=" + aliasColumn + " ";
    }

    /**
     * Defaults to no customer lookup, so the result is always the Region inner join on SITEID.
     */
    public String getProbeJoin(String aliasColumn) {
        return getProbeJoin(aliasColumn, false);
    }

    public String getProbeJoin(String aliasCoumn, boolean fetchCustomerForMSP) {
        return getProbeJoin(aliasCoumn, fetchCustomerForMSP, false, null);
    }
}
