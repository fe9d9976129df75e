/*
 * Manages MSP customer records and what hangs off them: CustomerInfo rows, links between customers
 * and regional servers (called probes in several results), tree nodes, network maps, map symbols,
 * event and alarm custom views, per-customer branding files and the MSPGroupedInfo device
 * assignments. Data is read in three ways: six SQL statements registered once with NmsUtil.relapi
 * in the private constructor, whose IDs live in static fields; SQL registered on each call; or the
 * DataAccess persistence API. Callers get the shared object through getInstance, because the
 * constructor is what fills in the statement IDs. Several paths treat a UsertoCustomerMap row with
 * CUSTOMERID -1 as access to every customer. Many failures are printed or logged and turned into
 * null, -1, false or an empty result instead of being thrown.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.fe.alert.AlertFE;
import com.adventnet.nms.fe.alert.AlertSessionBean;
import com.adventnet.nms.fe.common.CustomViewException;
import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.fe.common.NmsTreeAPI;
import com.adventnet.nms.fe.common.PanelTreeNode;
import com.adventnet.nms.fe.common.TableColumn;
import com.adventnet.nms.fe.event.EventFE;
import com.adventnet.nms.fe.event.EventSessionBean;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.security.authorization.AuthorizationAdmin;
import com.adventnet.security.authorization.AuthorizationEngine;
import com.adventnet.security.authorization.OperationObject;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CustomerHandler
{

    /**
     * Created lazily by getInstance and null until then; the statement ID fields below keep their
     * default 0 until that first call.
     */
    private static CustomerHandler singleInstance = null;
    /**
     * Each ID names a statement registered with NmsUtil.relapi. A method fetches a wrapper by ID,
     * binds its parameter, and hands the wrapper back with returnPreparedStatement in a finally
     * block, as the query methods here do.
     */
    private static int prepareStmtForCheckCustomerID;
    private static int prepareStmtForGetCustomerForRegionID;
    private static int prepareStmtForGetRegionsForCustomerID;
    private static int prepareStmtForGetAllRegionsID;
    private static int prepareStmtForRemoveCustomerID;
    private static int prepareStmtForRemoveCustomerRegionMapID;

    private CustomerHandler()
    {
        // The single ? in each of these SQL strings is bound with setString by the method that
        // uses it; registration only happens here, once per instance.
        String sqlStringForCheckCustomer = new String("select CUSTOMERNAME from CustomerInfo where CUSTOMERNAME=?");
        prepareStmtForCheckCustomerID = NmsUtil.relapi.getPreparedStatementID(sqlStringForCheckCustomer);
        // Joins RegionalServerInfo.STARTID to the map's REGIONALSERVERID and the map to
        // CustomerInfo, then filters on the regional server NAME, yielding the owning customer's
        // name.
        String sqlStringForGetCustomerForRegion = new String("select c.CUSTOMERNAME from RegionalServerInfo,CustomerToRegionalServerMap m,CustomerInfo c where STARTID=REGIONALSERVERID and m.CUSTOMERID=c.CUSTOMERID and NAME=?");
        prepareStmtForGetCustomerForRegionID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetCustomerForRegion);
        String sqlStringForGetRegionsForCustomer = new String("select NAME from RegionalServerInfo,CustomerToRegionalServerMap m,CustomerInfo c where STARTID=REGIONALSERVERID and m.CUSTOMERID=c.CUSTOMERID and c.CUSTOMERNAME=?");
        prepareStmtForGetRegionsForCustomerID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetRegionsForCustomer);
        String sqlStringForGetAllRegions = new String("select NAME from RegionalServerInfo");
        prepareStmtForGetAllRegionsID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetAllRegions);
        String sqlStringForRemoveCustomer = new String("delete from CustomerInfo where CUSTOMERNAME=?");
        prepareStmtForRemoveCustomerID = NmsUtil.relapi.getPreparedStatementID(sqlStringForRemoveCustomer);
        String sqlStringForRemoveCustomerRegionMap = new String("delete from CustomerToRegionalServerMap where CUSTOMERNAME=?");
        prepareStmtForRemoveCustomerRegionMapID = NmsUtil.relapi.getPreparedStatementID(sqlStringForRemoveCustomerRegionMap);
    }

    public static CustomerHandler getInstance()
    {
        // The first call builds the instance, which also registers the SQL statements; later calls
        // return the same object.
        if (singleInstance == null)
        {
            singleInstance = new CustomerHandler();
        }
        return singleInstance;
    }

    /**
     * A customer name is accepted only if no regional server already uses it. For example, with
     * servers R1 and R2, "R1" is rejected and "C1" is accepted. Existing customer names are not
     * checked here.
     */
    public boolean isValidCustomer(String customer)
    {
        Vector regions = getAllRegionalServerNames();
        if (regions.contains(customer))
        {
            return false;
        }
        return true;
    }

    public boolean isValidRegion(String region)
    {
        // Outside MSP central, a region may not reuse a customer name. In MSP central mode that
        // check is skipped, and only a clash with an existing regional server name rejects the
        // region.
        if (!NmsUtil.isMSPCentral) {
            if (doesCustomerExist(region)) {
                return false;
            }
        }
        Vector regions = getAllRegionalServerNames();
        if (regions.contains(region))
        {
            return false;
        }
        return true;
    }

    /**
     * Looks up CUSTOMERNAME with the registered check statement. It reports true only when the
     * first row holds a value other than null, "" or the literal text "NULL". Any SQL error is
     * swallowed and gives false, so a failed lookup reads as "no such customer".
     */
    public boolean doesCustomerExist(String customerName)
    {
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCheckCustomerID);
        ResultSet rs = null;
        String result = null;
        try
        {
            PreparedStatement prepareStmtForCheckCustomer = ps.getPreparedStatement();
            prepareStmtForCheckCustomer.setString(1, customerName);
            rs = NmsUtil.relapi.executeQuery(prepareStmtForCheckCustomer);
            if (rs.next())
            {
                result = rs.getString(1);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            // Returning the wrapper in finally puts the pooled statement back even when binding or
            // the query throws.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        if (result != null && !result.equals("") && !result.equals("NULL"))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the name of the customer whose map row links to the regional server named
     * regionName. Only the first row is read, and null comes back when there is none or the query
     * fails. This method runs the statement's own executeQuery instead of going through relapi.
     */
    public String getCustomerForRegion(String regionName)
    {
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetCustomerForRegionID);
        ResultSet rs = null;
        String customer = null;
        try
        {
            PreparedStatement prepareStmtForGetCustomer = ps.getPreparedStatement();
            prepareStmtForGetCustomer.setString(1, regionName);
            rs = prepareStmtForGetCustomer.executeQuery();
            if (rs.next())
            {
                customer = rs.getString(1);
            }
        }
        catch (Exception e)
        {

            // The early return still passes through finally, so the result set is closed and the
            // wrapper returned.
            return customer;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return customer;
    }

    /**
     * Lists the NAMEs of all regional servers linked to the customer, in database order. An empty
     * Vector means no links; null means the failure struck before the Vector was created.
     */
    public Vector getRegionalServerNames(String customerName)
    {
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetRegionsForCustomerID);
        ResultSet rs = null;
        Vector toReturn = null;
        try
        {
            PreparedStatement prepareStmtForGetRegions = ps.getPreparedStatement();
            prepareStmtForGetRegions.setString(1, customerName);
            rs = NmsUtil.relapi.executeQuery(prepareStmtForGetRegions);
            // Created only after the query succeeds, so a failure while binding or executing
            // leaves toReturn null.
            toReturn = new Vector();
            while (rs.next())
            {
                toReturn.addElement(rs.getString(1));
            }
        }
        catch (Exception e)
        {
            return toReturn;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
     * Returns every RegionalServerInfo NAME, with the same null-or-empty contract as
     * getRegionalServerNames. isValidCustomer and isValidRegion rely on this list.
     */
    public Vector getAllRegionalServerNames()
    {
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetAllRegionsID);
        ResultSet rs = null;
        Vector toReturn = null;
        try
        {
            PreparedStatement prepareStmtForGetAllRegions = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(prepareStmtForGetAllRegions);
            toReturn = new Vector();
            while (rs.next())
            {
                toReturn.addElement(rs.getString(1));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return toReturn;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
     * Tears a customer down in a set order. The linked server names are read first, because that
     * lookup joins through CustomerInfo and would find nothing once the row is gone. Then come the
     * map symbol, each regional server, the tree node with its maps, and finally the CustomerInfo
     * row. The local helpers catch their own exceptions, so a failure in one of them does not stop
     * the later steps.
     */
    public void deleteCustomer(String customerName)
    {
        Vector regionals = getRegionalServerNames(customerName);
        deleteCustomerSymbol(customerName);
        int size = regionals.size();
        for (int i = 0; i < size; i++)
        {
            RegionalServerHandler.getInstance().deleteRegionalServer((String) regionals.elementAt(i));
        }
        deleteCustomerNode(customerName);
        deleteCustomerInfo(customerName);
        // MessageFormat fills {0} with the name, for example "Customer C1 has been removed.".
        DistributedLogManager.DISTOUT.log(MessageFormat.format("Customer {0} has been removed.", new String[] { customerName }), 1);
    }

    /**
     * Fetches the customer's subtree from the "All" tree, deletes the maps found in it, then
     * removes the node itself. The maps go first because their IDs are read from that subtree. Any
     * exception is logged, and the node may then remain.
     */
    private void deleteCustomerNode(String cusNameArg) {
        try {
            NmsTreeAPI nmsTreeApi = (NmsTreeAPI) NmsWrapperUtil.getAPI("TreeAPI");
            XMLNode parent = nmsTreeApi.getTree("All", cusNameArg);
            deleteMaps(parent, cusNameArg);
            nmsTreeApi.removeNode(cusNameArg, "All", true);
        }
        catch (Exception ex) {
            DistributedLogManager.DISTERR.fail("Exception while deleting the tree node " + cusNameArg, ex);
        }
    }

    /**
     * On a leaf node (a customer node with no children), only the map named
     * "<customer>_Regional_Map.netmap" is deleted, for example "C1_Regional_Map.netmap". Otherwise
     * the children are walked and MapDB nodes are removed by their NODEID.
     */
    public void deleteMaps(XMLNode parent, String customerName) {
        MapAPI mapAPI = (MapAPI) NmsWrapperUtil.getAPI("MapAPI");
        if (!parent.isLeaf()) {
            deleteMaps(parent.getChildNodes(), mapAPI);
        } else {
            try {
                mapAPI.deleteMap(customerName + "_Regional_Map.netmap");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the tree depth-first. A node whose MODULE-NAME is "MapDB" is deleted by its NODEID,
     * and its own children are not visited. Any other non-leaf node is descended into, and other
     * leaves are ignored. A failed delete is printed, and the walk continues with the next
     * sibling.
     */
    private void deleteMaps(Vector vecxmlChildNodes, MapAPI mapAPI)
    {
        XMLNode tempXMLNode = null;
        Enumeration enu = vecxmlChildNodes.elements();
        while (enu.hasMoreElements())
        {
            tempXMLNode = (XMLNode)enu.nextElement();
            String id = (String)tempXMLNode.getAttribute("NODEID");
            String module = (String)tempXMLNode.getAttribute("MODULE-NAME");
            if (module != null && module.equals("MapDB"))
            {
                try
                {
                    mapAPI.deleteMap(id);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (!tempXMLNode.isLeaf())
            {
                deleteMaps(tempXMLNode.getChildNodes(), mapAPI);
            }
        }
    }
    /**
     * Deletes CustomerInfo rows whose CUSTOMERNAME equals the given name. Errors are printed, not
     * thrown, so deleteCustomer cannot tell whether the row was removed.
     */
    private void deleteCustomerInfo(String customerName)
    {
        Criteria condition = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, 0);
        try
        {
            DataAccess.delete(condition);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each element is a Hashtable carrying at least "CustomerName". The result collects the added
     * names under "ToBeNotified" and holds "SUCCESS"="false" if any add returned -1. For example,
     * adding C1 and C2 where C2 fails gives {ToBeNotified=[C1], SUCCESS=false}; if every add
     * fails, ToBeNotified is absent. Unlike the batch update below, this path makes no existence
     * check before adding.
     */
    public Hashtable addCustomer(Vector customerVec)
    {
        Hashtable toReturn = new Hashtable();
        int size = customerVec.size();
        for (int i = 0; i < size; i++)
        {
            Hashtable dataHash = (Hashtable) customerVec.elementAt(i);
            String customerName = (String) dataHash.get("CustomerName");
            long customerID = addCustomer(customerName, dataHash);
            if (customerID != -1)
            {
                // The Vector is created on the first success and stored again each time, so later
                // successes append to the same Vector.
                Vector toBeNotified = (Vector) toReturn.get("ToBeNotified");
                if (toBeNotified == null)
                {
                    toBeNotified = new Vector();
                }
                toBeNotified.addElement(customerName);
                toReturn.put("ToBeNotified", toBeNotified);
            }
            else
            {
                toReturn.put("SUCCESS", "false");
            }
        }
        return toReturn;
    }

    /**
     * Inserts the CustomerInfo row and, only when an ID came back, creates that customer's
     * regional map, which is named after the ID. Returns the new ID, or -1 when the insert failed.
     * A failure inside map creation is logged there and does not change the returned ID.
     */
    public long addCustomer(String cusName, Hashtable dataHt)
    {
        long customerID = -1;
        try
        {
            customerID = addCustomerInfo(cusName, dataHt);
            if (customerID != -1)
            {
                addCustomerRegionalMap(customerID, dataHt);
            }
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Exception while adding customer details in CustomerInfo table", e);
        }
        return customerID;
    }

    /**
     * Builds one CustomerInfo row from the name and the "Organisation", "ContactPerson" and
     * "ContactEmail" entries; absent keys give null. It adds the row and reads CUSTOMERID from the
     * DataObject that DataAccess.add returns, since this code never sets the ID itself. A
     * DataAccessException is logged and yields -1.
     */
    private long addCustomerInfo(String cusName, Hashtable dataHt)
    {
        Row customer = new Row("CustomerInfo");
        customer.set("CUSTOMERNAME", cusName);
        customer.set("ORGANISATION", dataHt.get("Organisation"));
        customer.set("CONTACTPERSON", dataHt.get("ContactPerson"));
        customer.set("CONTACTEMAIL", dataHt.get("ContactEmail"));
        DataObject dobj = new WritableDataObject();
        try
        {
            dobj.addRow(customer);
            DataObject dataObj = DataAccess.add(dobj);
            Row returnedObj = dataObj.getRow("CustomerInfo");
            return (Long) returnedObj.get("CUSTOMERID");
        }
        catch (DataAccessException e)
        {
            DistributedLogManager.DISTERR.fail("Exception while adding a CustomerInfo with details : " + dataHt, e);
        }
        return -1;
    }

    /**
     * Loads the row by CUSTOMERNAME and overwrites the three contact fields. Returns false when no
     * row matches and true after DataAccess.update. CUSTOMERNAME is set to its own value, so this
     * method never renames a customer. A DataAccessException is left to the caller.
     */
    private boolean updateCustomerInfo(String cusName, Hashtable dataHt) throws DataAccessException
    {

            DataObject dobj = DataAccess.get("CustomerInfo", new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), cusName, 0));
            Row customer = dobj.getRow("CustomerInfo");
            if (customer == null)
            {
                return false;
            }
            customer.set("CUSTOMERNAME", cusName);
            customer.set("ORGANISATION", dataHt.get("Organisation"));
            customer.set("CONTACTPERSON", dataHt.get("ContactPerson"));
            customer.set("CONTACTEMAIL", dataHt.get("ContactEmail"));

            DataAccess.update(dobj);
            return true;

    }

    /**
     * Reads every CustomerInfo row into a map keyed by CUSTOMERNAME. Each value is a Properties
     * using the upper-case column names as keys, whereas the single-customer lookups use
     * mixed-case keys such as "CustomerID". Properties is a Hashtable, so every copied text column
     * must be non-null: a null throws NullPointerException, which the DataAccessException handler
     * does not catch.
     */
    public Hashtable<String, Properties> getCustomerInfo()
    {
        Hashtable<String, Properties> toReturn = new Hashtable<String, Properties>();
        DataObject customer = null;
        try
        {
            customer = DataAccess.get("CustomerInfo", (Criteria) null);
            if (customer != null)
            {
                Iterator<Row> it = customer.getRows("CustomerInfo");
                while(it.hasNext())
                {
                    Properties customerProps = new Properties();
                    Row row = it.next();
                    customerProps.setProperty("CUSTOMERID", row.get("CUSTOMERID")+"");
                    customerProps.setProperty("CUSTOMERNAME", (String) row.get("CUSTOMERNAME"));
                    customerProps.setProperty("ORGANISATION", (String) row.get("ORGANISATION"));
                    customerProps.setProperty("CONTACTPERSON", (String) row.get("CONTACTPERSON"));
                    customerProps.setProperty("CONTACTEMAIL", (String) row.get("CONTACTEMAIL"));
                    toReturn.put((String) row.get("CUSTOMERNAME"), customerProps );
                }
            }
        }
        catch (DataAccessException e1)
        {
            e1.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Starts from the full customer map and drops each customer for which the authorization engine
     * denies userName the operation "<customer> Operation". That is the same operation string
     * addCustomerNode puts on the customer's tree node. If an exception occurs, the map is
     * returned filtered only as far as the loop got.
     */
    public Hashtable getCustomerInfoWithAuthCheck(String userName)
    {
        Hashtable<String, Properties> toReturn = getCustomerInfo();
        try
        {
            AuthorizationEngine authEngg = (AuthorizationEngine) NmsUtil.getAPI("NmsAuthEngineAPI");
            Enumeration<String> enu = toReturn.keys();
            while (enu.hasMoreElements())
            {
                String customerName = enu.nextElement();
                if (!authEngg.isAuthorized(userName, "NULL", customerName + " Operation"))
                {
                    toReturn.remove(customerName);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Looks up one customer by name and returns its fields under mixed-case keys. Returns null
     * when no row matches or the read fails.
     */
    public Properties getCustomerInfo(String customerName)
    {
        Properties customerProps = null;
        DataObject customer = null;
        Criteria condition = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, 0);
        try
        {
            customer = DataAccess.get("CustomerInfo", condition);
            if (customer != null && !customer.isEmpty())
            {
                customerProps = new Properties();
                Row row = customer.getRow("CustomerInfo");
                customerProps.setProperty("CustomerID", row.get("CUSTOMERID")+"");
                customerProps.setProperty("CustomerName", (String) row.get("CUSTOMERNAME"));
                customerProps.setProperty("Organisation", (String) row.get("ORGANISATION"));
                customerProps.setProperty("ContactPerson", (String) row.get("CONTACTPERSON"));
                customerProps.setProperty("ContactEmail", (String) row.get("CONTACTEMAIL"));
            }
        }
        catch (DataAccessException e1)
        {
            e1.printStackTrace();
        }
        return customerProps;
    }

    /**
     * Applies a batch in which dataHash may carry a Vector under "Add" and another under "Update",
     * each holding per-customer Hashtables. An add is skipped silently when the name already
     * exists: it is neither listed nor flagged. An update that finds no row or throws sets
     * "SUCCESS"="false". "Updated" is always present and lists the names added or updated. For
     * example, Add=[C1 new, C2 existing] with Update=[C3 missing] gives {Updated=[C1],
     * SUCCESS=false}.
     */
    public Hashtable updateCustomerInfo(Hashtable dataHash)
    {
        Hashtable toReturn = new Hashtable();
        Vector toAdd = null;
        Vector toUpdate = null;
        Vector updated = new Vector();
        if (dataHash.get("Add") != null)
        {
            toAdd = (Vector) dataHash.get("Add");
        }
        if (dataHash.get("Update") != null)
        {
            toUpdate = (Vector) dataHash.get("Update");
        }
        if (toAdd != null)
        {
            int addSize = toAdd.size();
            for (int i = 0; i < addSize; i++)
            {
                Hashtable addData = (Hashtable) toAdd.elementAt(i);
                String customerName = (String) addData.get("CustomerName");
                if (!doesCustomerExist(customerName))
                {
                    long customerID = addCustomer(customerName, addData);
                    if (customerID != -1)
                    {
                        updated.addElement(customerName);
                    }
                    else
                    {
                        toReturn.put("SUCCESS", "false");
                    }
                }
            }
        }
        if (toUpdate != null)
        {
            int updateSize = toUpdate.size();
            for (int j = 0; j < updateSize; j++)
            {
                Hashtable updateData = (Hashtable) toUpdate.elementAt(j);
                String customerName = (String) updateData.get("CustomerName");
                // Stays false when updateCustomerInfo throws, so an exception counts as a failed
                // update.
                boolean status = false;
                try
                {
                    status = updateCustomerInfo(customerName, updateData);
                }
                catch (Exception e)
                {
                    DistributedLogManager.DISTERR.fail("Exception while updating customer details in CustomerInfo table", e);
                }
                if (status)
                {
                    updated.addElement(customerName);
                }
                else
                {
                    toReturn.put("SUCCESS", "false");
                }
            }
        }
        toReturn.put("Updated", updated);
        return toReturn;
    }

    /**
     * Each step is guarded by an existence check: the CustomersMap tree node is inserted only if
     * absent, and Customers_Map.netmap is added only if it does not exist, so repeated calls
     * change nothing. The two parts sit in separate try blocks, so the map is still attempted when
     * the tree step fails.
     */
    public void addCustomerMap()
    {
        try {
            NmsTreeAPI nmsTreeApi = (NmsTreeAPI) NmsWrapperUtil.getAPI("TreeAPI");
            if (!nmsTreeApi.nodeExist("All", "CustomersMap")) {
                // Registers "Customers Node Operation" under "Customer Management Operation"
                // before inserting the node whose OPERATION names it. The Customers map created
                // below carries that parent operation.
                addOperationForCustomersNode();
                PanelTreeNode node = new PanelTreeNode("CustomersMap");
                Properties prop = new Properties();
                prop.put("ICON-FILE", "images/customermapnodeicon.png");
                prop.put("Client", "All");
                prop.put("CONFIG_CLIENT_IMPL", "com.adventnet.nms.config.NmsConfigClient");
                prop.put("PANEL-NAME", "com.adventnet.nms.util.ImagePanel");
                prop.put("IMAGE-NAME", "images/customersmap.png");
                prop.put("URL", "/dms/globalview.do?imageName=../images/customersmap.png");
                prop.put("PANEL-KEY", "CustomerMapNode");
                prop.put("OPERATION", "Customers Node Operation");
                prop.put("TREE-NAME", "Customers");
                node.setParent("WebNMS-Panels");
                node.setPanelProperties(prop);
                node.setNodeIndex(3);
                nmsTreeApi.insertNode(node);
            }
        }
        catch (Exception ex) {
            DistributedLogManager.DISTERR.fail("Exception while adding CustomerMapNode" + "in tree", ex);
        }
        MapAPI mapAPI = (MapAPI) NmsWrapperUtil.getAPI("MapAPI");
        try {
            if (!mapAPI.doesTheMapExist("Customers_Map.netmap")) {
                Properties mapprop = new Properties();
                mapprop.put("label", "Customer Map");
                mapprop.put("objName", "null");
                mapprop.put("imageName", "RegionalMapImage.png");
                mapprop.put("parentNode", "CustomersMap");
                mapprop.put("treeIconFileName", "images/customermapicon.png");
                mapprop.put("mapSymbolRenderer", "com.adventnet.nms.mapui.MapSymbolRendererImpl");
                mapprop.put("autoPlacement", String.valueOf(true));
                mapprop.put("topology", "grid,star,ring,flow");
                mapprop.put("currentTopology", "grid");
                mapprop.put("OPERATION", "Customer Management Operation");
                // addMap reports failure by returning false instead of throwing; both outcomes are
                // logged.
                if (mapAPI.addMap("Customers_Map.netmap", mapprop)) {
                    DistributedLogManager.DISTOUT.log("Created a map for Customers", 1);
                } else {
                    DistributedLogManager.DISTERR.log("Problem During Creation of CustomerMap", 2);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Failure is only logged, and addCustomerMap goes on to insert the tree node regardless.
     */
    private void addOperationForCustomersNode() {
        try {
            AuthorizationAdmin authAdmin = (AuthorizationAdmin) NmsUtil.getAPI("NmsAuthAdminAPI");
            authAdmin.addOperation("Customers Node Operation", "Customer Management Operation");
        }
        catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Exception while authorizing tree node" + " 'Customers Node Operation' ", e);
        }
    }

    /**
     * Scans all operations for an exact, case-sensitive name match. Any exception is logged and
     * treated as "not present".
     */
    private boolean isOperationPresent(AuthorizationAdmin authAdmin, String operation)
    {
        try
        {
            Vector allOperations = authAdmin.getAllOperations();
            int size = allOperations.size();
            for (int i = 0; i < size; i++)
            {
                if (((OperationObject) allOperations.elementAt(i)).getOperationName().equals(operation))
                {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Exception while authorizing node " + operation + " in tree", e);
        }
        return false;
    }

    /**
     * Adds a tree node for the customer under CustomersMap. The node name, PANEL-KEY and TREE-NAME
     * are all the customer name, and OPERATION is "<name> Operation", for example "C1 Operation",
     * with ACTION-ON-NO-PRIVILEGE set to HIDE. Exceptions are logged, not thrown.
     */
    private void addCustomerNode(String cusNameArg)
    {
        try
        {
            NmsTreeAPI nmsTreeApi = (NmsTreeAPI) NmsWrapperUtil.getAPI("TreeAPI");
            PanelTreeNode node = new PanelTreeNode(cusNameArg);
            Properties prop = new Properties();
            prop.put("ICON-FILE", "images/customernodeicon.png");
            prop.put("Client", "All");
            prop.put("CONFIG_CLIENT_IMPL", "com.adventnet.nms.config.NmsConfigClient");
            prop.put("PANEL-NAME", "com.adventnet.nms.extranet.remote.customerseg.client.CustomerInfoScreen$NmsPanelScreenWrapper");
            prop.put("IMAGE-NAME", "images/customernode.png");
            prop.put("URL", "/dms/customerdetails.do");
            prop.put("PANEL-KEY", cusNameArg);
            prop.put("TREE-NAME", cusNameArg);
            prop.put("OPERATION", cusNameArg + " Operation");
            prop.put("ACTION-ON-NO-PRIVILEGE", "HIDE");
            node.setParent("CustomersMap");
            node.setPanelProperties(prop);
            node.setNodeIndex(1);
            nmsTreeApi.insertNode(node);
        }
        catch (Exception ex)
        {
            DistributedLogManager.DISTERR.fail("Exception while adding tree node " + cusNameArg, ex);
        }
    }

    /**
     * Places a symbol on Customers_Map.netmap whose name and label are both the customer name.
     * deleteCustomerSymbol removes it by that same name, so the two calls must use the same
     * string.
     */
    public void addCustomerSymbol(String customerName)
    {
        MapAPI mapAPI = (MapAPI) NmsWrapperUtil.getAPI("MapAPI");
        Properties mapSymbolProperties = new Properties();
        mapSymbolProperties.setProperty("name", customerName);
        mapSymbolProperties.setProperty("label", customerName);
        mapSymbolProperties.setProperty("objName", "null");
        mapSymbolProperties.setProperty("mapName", "Customers_Map.netmap");
        mapSymbolProperties.setProperty("iconName", "customericon.png");
        mapSymbolProperties.setProperty("menuName", "customermenu.xml");
        try
        {
            mapAPI.addSymbol("Customers_Map.netmap", mapSymbolProperties);
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Exception while adding the MapSymbol for the CustomerObject", e);
        }
    }

    /**
     * Removes the symbol that addCustomerSymbol placed on Customers_Map.netmap. Failures are
     * logged and not rethrown.
     */
    public void deleteCustomerSymbol(String customerName)
    {
        MapAPI mapAPI = (MapAPI) NmsWrapperUtil.getAPI("MapAPI");
        try
        {
            mapAPI.deleteSymbol("Customers_Map.netmap", customerName);
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Exception while deleting the MapSymbol for the CustomerObject", e);
        }
    }

    /**
     * The map name comes from the numeric ID, so customer 42 gets "42.netmap"; only the label is
     * taken from "CustomerName" in customerProps. Nothing happens when the map already exists, and
     * every failure is logged.
     */
    public void addCustomerRegionalMap(long customerID, Hashtable customerProps)
    {
        String mapName = customerID + ".netmap";
        MapAPI mapAPI = (MapAPI) NmsWrapperUtil.getAPI("MapAPI");
        try
        {
            if (!mapAPI.doesTheMapExist(mapName))
            {
                Properties mapprop = new Properties();
                mapprop.put("label", (String) customerProps.get("CustomerName"));
                mapprop.put("objName", "null");
                mapprop.put("imageName", "RegionalMapImage.png");
                mapprop.put("treeIconFileName", "images/ipn.png");
                mapprop.put("mapSymbolRenderer", "com.adventnet.me.opmanager.client.util.ImageSymbolRendererImpl");
                mapprop.put("helpDoc", "default_impl/map_filters/README.html");
                mapprop.put("autoPlacement", String.valueOf(true));
                mapprop.put("anchored", String.valueOf(true));
                mapprop.put("topology", "$grid(width=48;height=48;gapX=100;gapY=100;scroll=vertical;isPercentage=false)");
                mapprop.put("currentTopology", "grid");
                mapprop.put("backgroundColor", "255,255,255");
                mapprop.put("ACTION-ON-NO-PRIVILEGE", "Disable");
                mapprop.put("Client", "HTML");
                mapprop.put("URL", "/map/MapView.do");
                mapprop.put("parentNode", "Site.netmap");
                if (mapAPI.addMap(mapName, mapprop))
                {
                    DistributedLogManager.DISTOUT.log("Created a map for Customer_Region " + mapName, 1);
                }
                else
                {
                    DistributedLogManager.DISTERR.log("Problem During Creation of Customer Region Map " + mapName, 2);
                }
            }
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Exception while adding the Customer Regional Map : " + mapName, e);
        }
    }

    /**
     * Creates an event custom view for one customer under the tree entry given by name. It has
     * five columns, the ID "<name>_Events" and the title and operation "<name> Events", for
     * example "C1_Events" and "C1 Events". Errors are logged and never thrown.
     */
    public void addCustomerEventCustomView(String name)
    {
        TableColumn[] eventTable = new TableColumn[5];
        eventTable[0] = new TableColumn("severity", "Status", 55);
        eventTable[1] = new TableColumn("source", "Source", 135);
        eventTable[2] = new TableColumn("time", "Date", 155);
        eventTable[3] = new TableColumn("text", "Message", 275);
        eventTable[4] = new TableColumn("webNMS", "Probe", 70);
        Properties eventProp = new Properties();
        eventProp.put("Client", "All");
        eventProp.put("URL", "/fault/NetworkEvent.do");
        eventProp.put("parent", name);
        eventProp.put("ICON-FILE", "images/event.png");
        eventProp.put("SHOW-TREENODE-PROPERTIES", "true");
        eventProp.put("TARGET", "center");
        eventProp.put("TREE-POPUP-MENU", "Custom Views,frameoptions.xml");
        eventProp.put("PANEL-NAME", "com.adventnet.nms.eventui.EventBrowser");
        eventProp.put("TABLE-POPUP-MENU", "View");
        eventProp.put("MENU-FILE-NAME", "eventsmenu.xml");
        eventProp.put("OPERATION", name + " Events");
        eventProp.put("ACTION-ON-NO-PRIVILEGE", "HIDE");
        Properties eventMatch = new Properties();
        eventMatch.setProperty("webNMS", "tempCustomView"); // this is a meaningless probe name... this will make sure that all events are not displayed in the Custom View.
        try
        {
            // getEventSession can throw ModuleNotInitializedException, which the outer catch
            // handles, or return null, which the else branch handles. Both are logged as a missing
            // session handle.
            EventSessionBean evSession = EventFE.getEventSession();
            if (evSession != null)
            {
                try
                {
                    evSession.createCustomView("All", name + "_Events", name + " Events", "LEVEL-1", eventTable, eventProp, eventMatch);
                }
                catch (CustomViewException cvex)
                {
                    DistributedLogManager.DISTERR.fail("Error Adding the " + name + " specific Event Custom View", cvex);
                }
                catch (RemoteException rex)
                {
                    DistributedLogManager.DISTERR.fail("Error Adding the " + name + " specific Event Custom View", rex);
                }
            }
            else
            {
                DistributedLogManager.DISTERR.log("Error Adding " + name + " specific Event Custom View : Can't get EventSessionBean handle", 2);
            }
        }
        catch (ModuleNotInitializedException mniex)
        {
            DistributedLogManager.DISTERR.fail("Error Adding " + name + " specific Event Custom View : Can't get EventSessionBean handle", mniex);
        }
    }

    /**
     * Creates an alarm custom view for one customer, with seven columns and the ID
     * "<name>_Alerts". The view title is "<name> Alarms", while its operation is "<name> Alerts",
     * for example "C1 Alarms" and "C1 Alerts". Errors are logged and never thrown.
     */
    public void addCustomerAlarmCustomView(String name)
    {
        TableColumn[] alertTable = new TableColumn[7];
        alertTable[0] = new TableColumn("severity", "Status", 55);
        alertTable[1] = new TableColumn("entity", "Failure Object", 135);
        alertTable[2] = new TableColumn("groupName", "Alert Group", 150);
        alertTable[3] = new TableColumn("who", "Owner", 60);
        alertTable[4] = new TableColumn("modTime", "Date/Time", 155);
        alertTable[5] = new TableColumn("message", "Alert Message", 275);
        alertTable[6] = new TableColumn("webNMS", "Probe", 70);
        Properties alertProp = new Properties();
        alertProp.put("Client", "All");
        alertProp.put("parent", name);
        alertProp.put("URL", "/fault/AlarmView.do");
        alertProp.put("ICON-FILE", "images/alarm.png");
        alertProp.put("SHOW-TREENODE-PROPERTIES", "true");
        alertProp.put("TARGET", "center");
        alertProp.put("TREE-POPUP-MENU", "Custom Views,frameoptions.xml");
        alertProp.put("PANEL-NAME", "com.adventnet.nms.alertui.AlertApplet");
        alertProp.put("TABLE-POPUP-MENU", "View");
        alertProp.put("MENU-FILE-NAME", "alertsmenu.xml");
        alertProp.put("OPERATION", name + " Alerts");
        alertProp.put("ACTION-ON-NO-PRIVILEGE", "HIDE");
        Properties alertMatch = new Properties();
        alertMatch.setProperty("webNMS", "tempCustomView"); // this is a meaningless probe name.. to make sure that all alerts aren't dispalayed in this Custom View
        try
        {
            // Same two failure paths as the event view: a null session goes to the else branch,
            // and an uninitialised module goes to the outer catch.
            AlertSessionBean altSession = AlertFE.getAlertSession();
            if (altSession != null)
            {
                try
                {
                    altSession.createCustomView("All", name + "_Alerts", name + " Alarms", "LEVEL-1", alertTable, alertProp, alertMatch);
                }
                catch (CustomViewException cvex)
                {
                    DistributedLogManager.DISTERR.fail("Error Adding the " + name + " specific Alert Custom View", cvex);
                }
                catch (RemoteException rex)
                {
                    DistributedLogManager.DISTERR.fail("Error Adding the " + name + " specific Alert Custom View", rex);
                }
            }
            else
            {
                DistributedLogManager.DISTERR.log("Error Adding the " + name + " specific Alert Custom View : Can't get AlertSessionBean handle", 2);
            }
        }
        catch (ModuleNotInitializedException mniex)
        {
            DistributedLogManager.DISTERR.fail("Error Adding the " + name + " specific Alert Custom View : Can't get AlertSessionBean handle", mniex);
        }
    }

    /**
     * Inserts one link row tying regional server moID to customerID. A DataAccessException, for
     * example from a rejected insert, is logged and not rethrown, so callers get no signal of
     * failure.
     */
    public void addCustomerToRegionalServerMap(long moID, long customerID)
    {
        Row mapEntry = new Row("CustomerToRegionalServerMap");
        mapEntry.set("REGIONALSERVERID", moID);
        mapEntry.set("CUSTOMERID", customerID);
        DataObject dobj = new WritableDataObject();
        try
        {
            dobj.addRow(mapEntry);
            DataAccess.add(dobj);
        }
        catch (DataAccessException e)
        {
            DistributedLogManager.DISTERR.fail("Exception while adding CustomerToRegionalServerMap between region with moid" + moID + " and customer with ID " + customerID, e);
        }
    }

    /**
     * Inserts the customer and seeds its folder <rootDir>/Customers/<id>/ with
     * brandProps.properties, copied from brandProps_msp.properties in the conf directory, and the
     * report logo, copied from the default logo. Existing files are replaced. Returns the
     * DataObject from the insert, or null on any failure. If a copy fails after the insert, the
     * CustomerInfo row remains even though null is returned.
     */
    public DataObject addCustomer(Hashtable dataHt) {
        Row customer = new Row("CustomerInfo");
        customer.set("CUSTOMERNAME", dataHt.get("CustomerName"));
        customer.set("ORGANISATION", dataHt.get("Organisation"));
        customer.set("CONTACTPERSON", dataHt.get("ContactPerson"));
        customer.set("CONTACTEMAIL", dataHt.get("ContactEmail"));
        DataObject dobj = new WritableDataObject();
        try {
            dobj.addRow(customer);
            dobj = DataAccess.add(dobj);
            if (dobj == null) {
                return null;
            }
            // Reads the ID the insert assigned and keeps it as text for the paths; for example, ID
            // 42 leads to Customers/42/brandProps.properties.
            String customerId = String.valueOf(dobj.getFirstValue("CustomerInfo", "CUSTOMERID"));
            Path destPath = Paths.get(PureUtils.rootDir, "Customers", customerId, "brandProps.properties");
            File destDir = destPath.getParent().toFile();
            // mkdirs also creates the Customers folder when it is missing; Files.copy would fail
            // if the target folder did not exist.
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            Files.copy(Paths.get(FileConstants.CONF_DIR, "brandProps_msp.properties"), Paths.get(PureUtils.rootDir, "Customers", customerId, "brandProps.properties"), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(Paths.get(PureUtils.rootDir, FileConstants.FLUIDICV2_IMG_DIR, "opmanager_logo_reportDefault.gif"), Paths.get(PureUtils.rootDir , "Customers", customerId, "opmanager_logo_report.gif"), StandardCopyOption.REPLACE_EXISTING);
            return dobj;
        } catch (DataAccessException e) {
            DistributedLogManager.DISTERR.fail("Exception while adding a CustomerInfo with details : " + dataHt, e);
            return null;
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Exception while adding a CustomerInfo with details : " + dataHt, e);
            return null;
        }
    }
    
    /**
     * Updates all four fields of the row with this CUSTOMERID in one UpdateQuery. Unlike the
     * name-keyed update, this one can rename a customer. It then reinitialises the OpmeeHandler
     * cache. A DataAccessException is caught and gives false, and in that case the cache is not
     * reinitialised.
     */
    public boolean updateCustomerDetails(long cusId, Hashtable dataHt) throws DataAccessException
    {
        DataObject customer = null;
        try {
            Criteria condition = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), cusId, 0);

            UpdateQuery updateQuery = new UpdateQueryImpl("CustomerInfo");
            updateQuery.setCriteria(condition);
            updateQuery.setUpdateColumn("CUSTOMERNAME", dataHt.get("CustomerName"));
            updateQuery.setUpdateColumn("ORGANISATION", dataHt.get("Organisation"));
            updateQuery.setUpdateColumn("CONTACTPERSON", dataHt.get("ContactPerson"));
            updateQuery.setUpdateColumn("CONTACTEMAIL", dataHt.get("ContactEmail"));

            DataAccess.update(updateQuery);
            OpmeeHandler.getInstance().reInitializeCache();
            return true;
        }
        catch (DataAccessException e1)
        {
            e1.printStackTrace();
            return false;
        }
    }



    /**
     * Returns one Properties per link between a customer and a regional server, keyed customerId,
     * customerName, probeId (the server STARTID) and probeName. Customers without links do not
     * appear, because both joins are inner. It uses a statement from ConnectionPool, closes it
     * here, and rethrows any failure after printing it.
     */
    public List<Properties> getAllCustomersAndProbes() throws Exception{
        List<Properties> properties = new ArrayList<>();
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            String query = "Select ci.CUSTOMERID,ci.CUSTOMERNAME,ri.STARTID,ri.NAME FROM customerinfo ci JOIN CustomerToRegionalServerMap cmap ON cmap.CUSTOMERID=ci.CUSTOMERID JOIN RegionalServerInfo ri ON ri.STARTID=cmap.REGIONALSERVERID";
            try {
                statement = ConnectionPool.getInstance().prepareStatement(query);
                resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    Properties customerProps = new Properties();
                    customerProps.setProperty("customerId", resultSet.getLong(1) + "");
                    customerProps.setProperty("customerName", resultSet.getString(2));
                    customerProps.setProperty("probeId", resultSet.getLong(3) + "");
                    customerProps.setProperty("probeName", resultSet.getString(4));
                    properties.add(customerProps);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // The result set is closed only inside the statement check; if preparing failed,
                // both are null and there is nothing to close.
                if (statement != null) {
                    try {
                        if (resultSet != null) {
                            resultSet.close();
                        }
                        statement.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return properties;
    }

    /**
     * Builds the customer overview for the logged-in user: ID, name, linked probe count and summed
     * device count. A user whose mapping row has CUSTOMERID -1 sees every customer; other users
     * see only customers joined through their UsertoCustomerMap rows. Failures are printed, and
     * the list built so far is returned.
     */
    public List<Properties> getCustomerList() throws Exception {
        List<Properties> customerInfo = new ArrayList<Properties>();
	long userId = APIUtil.getInstance().getUserId();
        DataObject customer = null;
        boolean check = false;
	try {
            Criteria condition = new Criteria(new Column("UsertoCustomerMap", "USERID"), userId, 0);
            customer = DataAccess.get("UsertoCustomerMap", condition);
            // Only the row returned by getRow is examined. If this lookup throws, check stays
            // false and the user is treated as limited to their mapped customers.
            if (customer != null) {
		Row row = customer.getRow("UsertoCustomerMap");
		if (Long.valueOf(row.get("CUSTOMERID")+"") == -1) {
                    check = true;
		}
            }
	} catch (Exception ex) {
            ex.printStackTrace();
	}
	if (check) {
            try {
		customer = DataAccess.get("CustomerInfo", (Criteria) null);
                Iterator<Row> it = customer.getRows("CustomerInfo");
                while (it.hasNext()) {
                    Row row = it.next();
                    Properties customerProps = new Properties();
                    customerProps.setProperty("CustomerID", row.get("CUSTOMERID")+"");
                    customerProps.setProperty("CustomerName", (String) row.get("CUSTOMERNAME"));
                    List<Properties> probeList = getProbeListForCustomer(Long.valueOf(row.get("CUSTOMERID")+""));
                    customerProps.setProperty("ProbeCount", probeList.size()+"");
                    // The device-count map is fetched again for every customer. For each probe,
                    // the count stored under its name is added when present; for example, P1 with
                    // 12 devices and P2 with no entry give a DeviceCount of 12.
                    Map deviceCountVsProbeMap = LicenseQueryUtil.getInstance().getDeviceCountVsProbes();
                    long deviceCount = 0;
                    for (Properties probe : probeList) {
                        deviceCount = (deviceCountVsProbeMap.get(probe.getProperty("ProbeName")) == null) ? deviceCount : deviceCount + (Integer)deviceCountVsProbeMap.get(probe.getProperty("ProbeName"));
                    }
                    customerProps.setProperty("DeviceCount", deviceCount+"");
                    customerInfo.add(customerProps);
               }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
	} else {
            // Registers this per-user SQL with relapi on each call, then fetches the wrapper and
            // returns it in finally.
            String q = "Select ci.CUSTOMERID,ci.CUSTOMERNAME from CustomerInfo ci INNER JOIN UsertoCustomerMap ucm ON ucm.CUSTOMERID=ci.CUSTOMERID AND ucm.USERID=" +userId;
            PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(q));
            ResultSet rs = null;
            try {
		PreparedStatement prepareStmt = ps.getPreparedStatement();
		rs = NmsUtil.relapi.executeQuery(prepareStmt);
		while (rs.next()) {
                    Properties customerProps = new Properties();
                    customerProps.setProperty("CustomerID", rs.getLong(1)+"");
                    customerProps.setProperty("CustomerName", rs.getString(2));
                    List<Properties> probeList = getProbeListForCustomer(rs.getLong(1));
                    customerProps.setProperty("ProbeCount", probeList.size()+"");
                    Map deviceCountVsProbeMap = LicenseQueryUtil.getInstance().getDeviceCountVsProbes();
                    long deviceCount = 0;
                    for (Properties probe : probeList) {
                        deviceCount = (deviceCountVsProbeMap.get(probe.getProperty("ProbeName")) == null) ? deviceCount : deviceCount + (Integer)deviceCountVsProbeMap.get(probe.getProperty("ProbeName"));
                    }
                    customerProps.setProperty("DeviceCount", deviceCount+"");
                    customerInfo.add(customerProps);
		}
		// Returning inside try still runs finally, so the result set is closed and the wrapper
		// returned.
		return customerInfo;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {}
                }
                NmsUtil.relapi.returnPreparedStatement(ps);
            }
        }
	return customerInfo;
       
    }
    
    /**
     * Lists the customers visible to the current user. Each carries a "ProbeInfo" list of its
     * Region ManagedObjects and a "CustomerStatus" that becomes true once any of those probes is
     * installed. The LEFT JOIN keeps customers with no regions, which get an empty ProbeInfo.
     * Output order follows the HashMap, not the query.
     */
    public List<Properties> getCustomerNames() {
        List<Properties> customerInfo = new ArrayList<Properties>();
	long userId = APIUtil.getInstance().getUserId();
        DataObject customer = null;
        boolean check = false;
	try {
            Criteria condition = new Criteria(new Column("UsertoCustomerMap", "USERID"), userId, 0);
            customer = DataAccess.get("UsertoCustomerMap", condition);
            if (customer != null) {
		Row row = customer.getRow("UsertoCustomerMap");
		if (Long.valueOf(row.get("CUSTOMERID")+"") == -1) {
                    check = true;
		}
            }
	} catch (Exception ex) {
            ex.printStackTrace();
	}
        String q;
	if (check) {
            q = "Select ci.CUSTOMERID,ci.CUSTOMERNAME,mo.PROBEID,mo.NAME from CustomerInfo ci LEFT JOIN ManagedObject mo on mo.SITEID=ci.CUSTOMERID and mo.TYPE = 'Region';"; 
	} else {
            q = "Select ci.CUSTOMERID,ci.CUSTOMERNAME,mo.PROBEID,mo.NAME from CustomerInfo ci INNER JOIN UsertoCustomerMap ucm ON ucm.CUSTOMERID=ci.CUSTOMERID AND ucm.USERID=" +userId+" LEFT JOIN ManagedObject mo on mo.SITEID=ci.CUSTOMERID and mo.TYPE = 'Region';" ;
	}
	PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(q));
	ResultSet rs = null;
	try {
            PreparedStatement prepareStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(prepareStmt);
            // Rows arrive one per pair of customer and region, so customers are folded by ID: the
            // first row creates the Properties, and later rows reuse its ProbeInfo list.
            HashMap<Long, Properties> customersByID = new HashMap<Long, Properties>();
            while (rs.next()) {
                Long customerID = rs.getLong(1);
                String regionId = rs.getString(3);
                String probeName = rs.getString(4);
                Properties customerProps = customersByID.get(customerID);
                // This new list is kept only when the customer is seen for the first time; for a
                // known customer it is replaced by the stored list.
                List<Properties> probeList = new ArrayList<Properties>();
                if (customerProps == null) {
                    customerProps = new Properties();
                    customerProps.put("CustomerID", customerID+"");
                    customerProps.put("CustomerName", rs.getString(2));
                    customerProps.put("ProbeInfo", probeList);
                    customerProps.put("CustomerStatus", false);
                    customersByID.put(customerID, customerProps);
                } else {
                    probeList = (ArrayList) customerProps.get("ProbeInfo");
                }
                // A customer row with no matching region carries null in columns 3 and 4 and adds
                // no probe entry. ProbeStatus and CustomerStatus are stored as Boolean objects,
                // not strings, in these Properties.
                if (regionId != null && probeName != null && !regionId.isEmpty() && !probeName.isEmpty()) {
                    Properties probeProps = new Properties();
                    probeProps.put("RegionID", regionId);
                    probeProps.put("ProbeName", probeName);
                    boolean probeStatus = MSPUtil.getInstance().isProbeInstalled(probeName);
                    probeProps.put("ProbeStatus", probeStatus);
                    // CustomerStatus is only ever raised to true. For example, P1 not installed
                    // and P2 installed give true whatever the row order.
                    if (probeStatus) {
                        customerProps.put("CustomerStatus", probeStatus);
                    }
                    probeList.add(probeProps);
                }
       	    }
            for (Map.Entry<Long, Properties> entry : customersByID.entrySet()) {
                customerInfo.add(entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
	} finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {}
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
       }
       return customerInfo;
    }

    /**
     * Same as the name lookup but keyed by CUSTOMERID. Returns null when no row matches or the
     * read fails.
     */
    public Properties getCustomerInfo(long cusId)
    {
        Properties customerProps = null;
        DataObject customer = null;
        Criteria condition = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), cusId, 0);
        try
        {
            customer = DataAccess.get("CustomerInfo", condition);
            if (customer != null && !customer.isEmpty())
            {
                customerProps = new Properties();
                Row row = customer.getRow("CustomerInfo");
                customerProps.setProperty("CustomerID", row.get("CUSTOMERID")+"");
                customerProps.setProperty("CustomerName", (String) row.get("CUSTOMERNAME"));
                customerProps.setProperty("Organisation", (String) row.get("ORGANISATION"));
                customerProps.setProperty("ContactPerson", (String) row.get("CONTACTPERSON"));
                customerProps.setProperty("ContactEmail", (String) row.get("CONTACTEMAIL"));
            }
        }
        catch (DataAccessException e1)
        {
            e1.printStackTrace();
        }
        return customerProps;
    }
    
     /**
      * Deletes each customer in a comma-separated ID list such as "3,7". For each ID, every linked
      * regional server is deleted as PRIMARY, then the CustomerInfo row, then the files in
      * Customers/<id> and the folder itself. A non-numeric ID throws NumberFormatException, which
      * is not caught here, after earlier IDs have already been removed. A DataAccessException
      * stops the loop and yields false.
      */
     public boolean deleteCustomerDetails(String customerId)
    {
         String[] customerIds = customerId.split(",");
        try
        {
            
            for (String cusIdStr : customerIds) {

                long cusId = Long.parseLong(cusIdStr);
                // Getting Probes
                 String q = "Select rsi.NAME from CustomerToRegionalServerMap crs INNER JOIN RegionalServerInfo rsi ON crs.CUSTOMERID=" +cusId+" AND rsi.STARTID=crs.REGIONALSERVERID";
                // The join condition carries the customer ID, so only that customer's servers come
                // back.
                PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(q));
                ResultSet rs = null;
                try {
                    PreparedStatement prepareStmt = ps.getPreparedStatement();
                    rs = NmsUtil.relapi.executeQuery(prepareStmt);
                    while (rs.next()) {
                        String probeName = rs.getString(1);
                        // Each server is removed while the result set is still open, and all of
                        // them go before the CustomerInfo row is deleted.
                        RegionalServerHandler.getInstance().deleteRegionalServer(probeName,"PRIMARY");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (Exception e) {
                        }
                    }
                    NmsUtil.relapi.returnPreparedStatement(ps);
                }
                Criteria condition = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), cusId, 0);
                DataAccess.delete(condition);
               
                 try {
                // Only files directly inside the folder are deleted. File.delete returns false on
                // a non-empty subfolder, and the folder delete then fails as well. When the folder
                // does not exist, listFiles returns null, and the loop's exception is printed by
                // the catch below.
                File index = new File(PureUtils.rootDir + File.separator + "Customers" + File.separator + cusId);
                File[] entries = index.listFiles();
                for(File currentFile: entries )
                 {
                     currentFile.delete();
                 }
                 index.delete();
                 }
                 catch(Exception e)
                 {
                     e.printStackTrace();
                 }
            }
            return true;
        }
        
        catch (DataAccessException e1)
        {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the regional servers linked to the customer as Properties with ProbeID (STARTID) and
     * ProbeName, ordered by STARTID. The list is empty when there are none or the query fails.
     */
    public List<Properties> getProbeListForCustomer(long cusId) {

        List<Properties> probeList = new ArrayList<Properties>();
        String q = "select rsi.STARTID,rsi.NAME from RegionalServerInfo rsi INNER JOIN CustomerToRegionalServerMap crs ON rsi.STARTID=crs.REGIONALSERVERID AND crs.CUSTOMERID=" + cusId+" order by rsi.STARTID";
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(q));
        ResultSet rs = null;
        try {
        PreparedStatement prepareStmt = ps.getPreparedStatement();
        rs = NmsUtil.relapi.executeQuery(prepareStmt);
        while (rs.next()) {
            Properties p = new Properties();
            p.setProperty("ProbeID", rs.getLong(1)+"");
            p.setProperty("ProbeName", rs.getString(2));
            probeList.add(p);
        }
        return probeList;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
        if (rs != null) {
        try {
        rs.close();
        } catch (Exception e) {
        }
            }
        NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return probeList;
    }


    /**
     * Same query as getProbeListForCustomer, but returns a map from Long STARTID to NAME; the
     * HashMap does not keep the STARTID order.
     */
    public HashMap getProbeIdVsNameForCustomer(long cusId) {
        
        String q = "select rsi.STARTID,rsi.NAME from RegionalServerInfo rsi INNER JOIN CustomerToRegionalServerMap crs ON rsi.STARTID=crs.REGIONALSERVERID AND crs.CUSTOMERID=" + cusId+" order by rsi.STARTID";
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(q));
        HashMap probObj = new HashMap();
        ResultSet rs = null;
        try {
        PreparedStatement prepareStmt = ps.getPreparedStatement();
        rs = NmsUtil.relapi.executeQuery(prepareStmt);
        while (rs.next()) {
            probObj.put(rs.getLong(1), rs.getString(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
        if (rs != null) {
        try {
        rs.close();
        } catch (Exception e) {
        }
            }
        NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return probObj;
    }
    
    /**
     * Returns the STARTIDs the user may see as one comma-separated string, for example "101,102",
     * or "" when there are none. A CUSTOMERID of -1 on the user's first mapping row selects every
     * regional server; otherwise only servers linked to the user's customers are returned.
     */
    public String getProbeListForUser(long userId){
        DataObject customer = null;
        boolean check = false;
        String q = null;
        try {
            Criteria condition = new Criteria(new Column("UsertoCustomerMap", "USERID"), userId, 0);
            customer = DataAccess.get("UsertoCustomerMap", condition);
            if (customer != null) {
                Row row = customer.getFirstRow("UsertoCustomerMap");
                if (Long.valueOf(row.get("CUSTOMERID")+"") == -1) {
                    check = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(check)
        {
           q = "select STARTID from RegionalServerInfo";
        }
        else
        {
           q = "Select rsi.STARTID from CustomerToRegionalServerMap crs INNER JOIN RegionalServerInfo rsi ON rsi.STARTID=crs.REGIONALSERVERID INNER JOIN usertocustomermap ucm ON crs.CUSTOMERID = ucm.CUSTOMERID AND ucm.USERID = "+userId;
        }
        String probeList = "";
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(q));
        ResultSet rs = null;
        try {
            PreparedStatement prepareStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(prepareStmt);
            while (rs.next()) {
                // The separator goes before every value except the first, so there is no trailing
                // comma.
                if(!probeList.equals(""))
                {
                    probeList += ",";
                }
                    probeList += rs.getString(1);
            }
            return probeList ;
            
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
        if (rs != null) {
        try {
        rs.close();
        } catch (Exception e) {
        }
            }
        NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return probeList;
    }
    
    
    /**
     * Writes probeFilesDir/<probeName>_Key.zip, replacing any existing file. The zip holds
     * AuthenticationKey.properties, ProxyServer.properties, NOCServerDetails.xml and
     * NOCServerDetails.dtd from that folder, plus the customer's brandProps.properties and report
     * logo when a Customers/<customerId> entry exists. Entries are stored under their bare file
     * names.
     */
    public void updateZipfileForProbe(String probeFilesDir,String probeName,String customerId) {
        File file = new File(PureUtils.rootDir + File.separator + "Customers" + File.separator);
        if (!file.exists()) file.mkdirs();
        File[] fileList = file.listFiles();
        boolean check = false;
        // The folder is matched by exact name; for example, customerId "42" matches only
        // Customers/42.
        for (File f : fileList) {
            if (f.getName().equals(customerId)) {
                check = true;
                break;
            }
        }
        String zipFile = probeFilesDir+File.separator+probeName+"_Key.zip";
        List<String> srcFiles = new ArrayList<String>();
        srcFiles.add(probeFilesDir+File.separator+"AuthenticationKey.properties");
        srcFiles.add(probeFilesDir+File.separator+"ProxyServer.properties");
        srcFiles.add(probeFilesDir+File.separator+"NOCServerDetails.xml");
        srcFiles.add(probeFilesDir+File.separator+"NOCServerDetails.dtd");
        if (check) {
            srcFiles.add(PureUtils.rootDir + File.separator + "Customers" + File.separator + customerId + File.separator + "brandProps.properties");
            srcFiles.add(PureUtils.rootDir + File.separator + "Customers" + File.separator + customerId + File.separator + "opmanager_logo_report.gif");
        }
        
        FileOutputStream fos = null;
        FileInputStream fis = null;
        ZipOutputStream zos = null;
        byte[] buffer = new byte[1024];
        File srcFile = null;
        try {
            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);
            for(int srcIndex = 0; srcIndex < srcFiles.size(); srcIndex++) {
                srcFile = new File(srcFiles.get(srcIndex));
                // A missing source file throws here, before its entry is opened. The catch prints
                // the error, and the zip is closed holding only the entries already written.
                fis = new FileInputStream(srcFile);
                zos.putNextEntry(new ZipEntry(srcFile.getName()));
                // Copies in 1024-byte chunks until read returns -1. A read into a non-empty buffer
                // never returns 0, so the loop ends only at end of file.
                for(int bytesRead = fis.read(buffer); bytesRead > 0; bytesRead = fis.read(buffer)) {
                    zos.write(buffer, 0, bytesRead);
                }
                zos.closeEntry();
                fis.close();
                fis = null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing zos also closes fos beneath it, so the later fos.close acts on a stream that
            // is already closed.
            try {
                if(fis!=null){
                    fis.close();
                }
                if(zos!=null){
                    zos.close();
                }
                if(fos!=null){
                    fos.close();
                }
            
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    
    
    
    
    }
    
    /**
     * True when one of the user's UsertoCustomerMap rows holds CUSTOMERID -1 or custId itself; for
     * example, rows {5, 9} authorise custId 9 but not 3. isAuthorized starts false and is flipped
     * once just before break, so a match always yields true. If the lookup throws, the result is
     * false.
     */
    public boolean isAuthorizedUser(long userId, long custId){
        DataObject obj = null;
        boolean isAuthorized = false;
        try{
            Criteria condition = new Criteria(new Column("UsertoCustomerMap", "USERID"), userId, 0);
            obj = DataAccess.get("UsertoCustomerMap", condition);
            if (obj.isEmpty() == false) {
                Iterator<Row> itr = obj.getRows("UsertoCustomerMap");
                while (itr.hasNext()) {
                    Row r = itr.next();
                    
                    // Unboxing needs a non-null CUSTOMERID; a null would throw into the catch, and
                    // the method would return false.
                    long customerId = (Long) r.get("CUSTOMERID");
                    if (customerId == -1 || custId == customerId) {
                        isAuthorized = !isAuthorized;
                        break;
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return isAuthorized;
    }
    
    /**
     * Uses the ManagedObject table name as the join alias.
     */
    public String getCustomerFilter() {
        return getCustomerFilter("ManagedObject");
    }

    /**
     * Returns a SQL join fragment that keeps only managed objects tied to a customer, or "" when
     * not running as MSP central. For alias "mo" the base fragment is " INNER JOIN CustomerInfo on
     * CustomerInfo.CUSTOMERID=mo.SITEID ". For a Customer-type user, a join on UsertoCustomerMap
     * with that user's ID is appended, narrowing the rows to that user's customers. The alias must
     * match the enclosing query, because the fragment refers to <alias>.SITEID.
     */
    public String getCustomerFilter(String moAliasName) {
        StringBuffer customerFilter = new StringBuffer();
        if(NmsUtil.isMSPCentral == false) {
            return customerFilter.toString();
        }
        try {

            // Null and empty aliases both fall back to "ManagedObject".
            moAliasName = moAliasName == null ? "ManagedObject" : moAliasName; 
            moAliasName = "".equals(moAliasName) ? "ManagedObject" : moAliasName;
            // The user type is resolved before anything is appended, so an exception here leaves
            // the fragment empty.
            boolean isCustomerLogin = "Customer".equals(UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()));
            customerFilter.append(" INNER JOIN CustomerInfo on CustomerInfo.CUSTOMERID=").append(moAliasName).append(".SITEID ");
            if (isCustomerLogin) {
                customerFilter.append(" INNER JOIN UsertoCustomerMap on UsertoCustomerMap.USERID=").append(APIUtil.getInstance().getUserId()).append(" and UsertoCustomerMap.CUSTOMERID=CustomerInfo.CUSTOMERID ");
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return customerFilter.toString();
    }
    
    /**
     * Works like the alias-only overload but also pins the customer; for example, customerID 42
     * adds "and CustomerInfo.CUSTOMERID=42". A customerID of -1 returns "" and applies no customer
     * restriction at all.
     */
    public String getCustomerFilter(String moAliasName, long customerID) {
        StringBuffer customerFilter = new StringBuffer();
        if(NmsUtil.isMSPCentral == false) {
            return customerFilter.toString();
        }
        if(customerID == -1){
            return customerFilter.toString();
        }
        try {

            moAliasName = moAliasName == null ? "ManagedObject" : moAliasName; 
            moAliasName = "".equals(moAliasName) ? "ManagedObject" : moAliasName;
            boolean isCustomerLogin = "Customer".equals(UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()));
            customerFilter.append(" INNER JOIN CustomerInfo on CustomerInfo.CUSTOMERID=").append(moAliasName).append(".SITEID and CustomerInfo.CUSTOMERID=").append(customerID).append(" ");
            if (isCustomerLogin) {
                customerFilter.append(" INNER JOIN UsertoCustomerMap on UsertoCustomerMap.USERID=").append(APIUtil.getInstance().getUserId()).append(" and UsertoCustomerMap.CUSTOMERID=CustomerInfo.CUSTOMERID ");
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return customerFilter.toString();
    }
    
    /**
     * Delegates with moid -1, so the managed object's ID is looked up by name if a new row is
     * needed.
     */
    public void updateSelectedCustomer(String moName, long customerID, long probeID, String update) throws DataAccessException{
        updateSelectedCustomer(moName, customerID, probeID, update, -1);
    }

    /**
     * Records which customer and probe a managed object belongs to in MSPGroupedInfo; a customerID
     * of zero or less does nothing. With update equal to "true" in any case, an existing row for
     * moName is changed in place, or left alone when both IDs already match. When no row exists,
     * or update is anything else, a new row is added without looking for an existing one.
     */
    public void updateSelectedCustomer(String moName, long customerID, long probeID, String update, long moid) throws DataAccessException{
        if(customerID <= 0) {
            return;
        }
        DataObject dObj = null;
        if("true".equalsIgnoreCase(update)) {
        dObj = DataAccess.get("MSPGroupedInfo", new Criteria(new Column("MSPGroupedInfo", "MONAME"), moName, 0));
            if (dObj != null) {
                    Row cxRow = dObj.getRow("MSPGroupedInfo");
                    if (cxRow != null) {
                        // Both IDs must match to skip the write; the same customer with a
                        // different probe is still updated.
                        if((Long)cxRow.get("CUSTOMERID") == customerID && (Long)cxRow.get("PROBEID") == probeID) {
                            return;
                        }
                        cxRow.set("CUSTOMERID", customerID);
                        cxRow.set("PROBEID", probeID);
                        dObj.updateRow(cxRow);
                        DataAccess.update(dObj);
                        return;
                    }
            }
        }
        dObj = new WritableDataObject();
        // An explicit moid avoids the name-to-ID lookup through MODBUtil.
        if(moid == -1){
            moid = MODBUtil.getInstance().getIdForMOName(moName);
        }
        Row cxRow = new Row("MSPGroupedInfo");
        cxRow.set("MOID", moid);
        cxRow.set("MONAME", moName);
        cxRow.set("CUSTOMERID", customerID);
        cxRow.set("PROBEID", probeID);
        dObj.addRow(cxRow);
        DataAccess.add(dObj);
    }
    
    /**
     * Returns the stored CUSTOMERID as text, or "-1" when moName has no MSPGroupedInfo row. A
     * DataAccessException passes to the caller.
     */
    public String getSelectedCustomer(String moName) throws DataAccessException {
        DataObject dObj = DataAccess.get("MSPGroupedInfo", new Criteria(new Column("MSPGroupedInfo", "MONAME"), moName, 0));
            if (dObj != null) {
                    Row cxRow = dObj.getRow("MSPGroupedInfo");
                    if(cxRow == null) {
                        return "-1"; 
                    }
                    return cxRow.get("CUSTOMERID").toString();
            }
        return "-1";
    }
    
    /**
     * Same lookup as getSelectedCustomer, but returns PROBEID instead.
     */
    public String getSelProbeForCustomer(String moName) throws DataAccessException {
        DataObject dObj = DataAccess.get("MSPGroupedInfo", new Criteria(new Column("MSPGroupedInfo", "MONAME"), moName, 0));
            if (dObj != null) {
                    Row cxRow = dObj.getRow("MSPGroupedInfo");
                    if(cxRow == null) {
                        return "-1"; 
                    }
                    return cxRow.get("PROBEID").toString();
            }
        return "-1";
    }

    /**
     * Reports whether every named device belongs to the given customer and probe, either through
     * its own ManagedObject SITEID and PROBEID or through its MSPGroupedInfo assignment, joined on
     * NAME = MONAME. It counts the matching ManagedObject rows and compares that count with the
     * list length; for example, three names with two matches give 2 against 3, so false. A name
     * with no ManagedObject also lowers the count and makes the result false.
     */
    public boolean isSameCustomer(List<String> deviceList, long customerID, long probeId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addJoin(new Join("ManagedObject", "MSPGroupedInfo", new String[]{"NAME"}, new String[]{"MONAME"}, 1));
        Criteria criteria = new Criteria(new Column("ManagedObject", "NAME"), deviceList.toArray(), 8);
        Criteria criteria1 = new Criteria(new Column("ManagedObject", "SITEID"), customerID, 0).and(new Criteria(new Column("ManagedObject", "PROBEID"), probeId, 0));
        Criteria criteria2 = new Criteria(new Column("MSPGroupedInfo", "CUSTOMERID"), customerID, 0).and(new Criteria(new Column("MSPGroupedInfo", "PROBEID"), probeId, 0));
        // Combines the conditions as: name in list AND (own columns match OR grouped row matches).
        criteria = criteria.and(criteria1.or(criteria2));
        sq.setCriteria(criteria);
        DataObject countDO = DataAccess.get(sq);
        int count  = countDO.size("ManagedObject");
        if(count == deviceList.size()) {
            return true;
        }
        return false;
    }

}
