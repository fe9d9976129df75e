/*
 * Keeps topology data in step between this server and its peer. Local topology events come in
 * through update, are filtered, checked by the subclass and turned into XML that the subclass
 * sends. XML from the peer comes in through setRequest and is applied to the local topology: add,
 * delete, refresh, bulk delete, bulk add or a property and manage update. A shared static table
 * maps each deleted object key to its parent key, so an object whose parent was deleted can be
 * recognised. Subclasses supply the transport, the region, status times and the status poll flag
 * through the abstract methods.
 */
package com.me.opmanager.extranet.remote.communication.di;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime;
import com.adventnet.me.opmanager.server.util.RMMEndpointsUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractTopoNotifier implements TopoActionListener, TopoListener, ModuleListener
{
    public Vector moCache = new Vector();
    /**
     * Maps a deleted object's key to the key of its parent. It is static and shared by every
     * instance, but each constructor call replaces it with a new empty table, so the static
     * helpers only work once an instance has been built.
     */
    private static Hashtable deletedObjsHash = null;

    private Vector toSendCallback = new Vector();
    
    /**
     * Splits one bulk add property item into name and value. The first group is greedy, so it runs
     * up to the last "#opmp#" in the item.
     */
    Pattern propertyPattern = Pattern.compile("(.*)#opmp#(.*)");
    Pattern modulesPattern = Pattern.compile("ncm|nfa|fwa");

    protected AbstractTopoNotifier()
    {
        deletedObjsHash = new Hashtable();
    }

    /**
     * Called with a finished document element and the region that initialCheck left in the server
     * properties.
     */
    public abstract void sendData(Element el, String region);
    /**
     * Used only on the bulk delete path when the request type is the callback response, in place
     * of sendData.
     */
    public abstract void sendDataAtLast(Element el, String region);
    /**
     * Called after setRequest or a bulk add task has built the object reflectively, given it a
     * name and filled its properties, so the subclass decides how it is stored.
     */
    public abstract void addObject(ManagedObject mo, String region);
    public abstract DataObject getData(DataObject dOb);
    /**
     * Used only when the peer's properties carry statusChangeTime, so the time the subclass
     * computes replaces the peer's value.
     */
    public abstract long getStatusChangeTime(ManagedObject mo, String region);
    public abstract long getStatusUpdateTime(ManagedObject mo, String region);
    /**
     * Receives the status poll flag the object had before the peer's properties were applied, and
     * its result is written back after them.
     */
    public abstract boolean isStatusPollEnabled(boolean status);
    /**
     * A false result stops update and deleteObject before anything is sent. The subclass gets the
     * object name and a properties set holding modifiedKeys, requestID and sometimes webNMS, and
     * may add a "region" key, which the callers read back afterwards.
     */
    public abstract boolean initialCheck(String name, Properties prop);

    //used to send data to central
    public void update(TopoNotificationEvent evt)
    {
        // The new object is used when present; for a deletion only the old one exists, so that is
        // the fallback.
        ManagedObject obj = evt.getNewManagedObject();
        if(obj == null)
        {
            obj = evt.getOldManagedObject();
        }
        
        String objClassName = obj.getClassname();

        //Ignore only global events
        if(objClassName.equals("RegionalServerInfo") || objClassName.equals("ManagedGroupObject") || objClassName.equals("RackObject"))
        {
            return;
        }
        
        if(objClassName.equals("FloorObject") || objClassName.equals("DataCenterObject") || objClassName.equals("LogicalGroupObject"))
        {
            return;
        }

        String name = obj.getName();
        String requestID = evt.getUpdateType();
    
        Vector modifiedKeys = evt.getModifiedPropertyKeys();
        // A status update is forwarded only when an interface admin or oper status changed. For
        // example, modifiedKeys [status] is dropped, while [ifOperStatus, status] goes through.
        if(requestID.equals("Status Update"))
        {
            if(!modifiedKeys.contains("ifAdminStatus") && !modifiedKeys.contains("ifOperStatus")) //no i18n
            {
                DistributedLogManager.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type "+requestID+" invoked for name="+name+", modifiedKeys="+modifiedKeys+" is dropped as it is additional notifcation", 3);
                return;
            }
        }
        
        // Property updates touching status, managed, statusPollEnabled or discover are dropped
        // here, so those keys go out through other request types.
        if(requestID.equals("Property Update"))
        {
            if(modifiedKeys.contains("status") || modifiedKeys.contains("managed") || modifiedKeys.contains("statusPollEnabled") || modifiedKeys.contains("discover"))
            {
                DistributedLogManager.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type "+requestID+" invoked for name "+name+" is dropped as it is additional notifcation for special properties", 4);
                return;
            }
        }

        // This carries the context to initialCheck. modifiedKeys is stored as a Vector with put,
        // because setProperty only takes strings.
        Properties serverProp = new Properties();
        serverProp.put("modifiedKeys",modifiedKeys); 
        serverProp.setProperty("requestID",requestID);

        if(obj.getWebNMS() != null)
        {
            serverProp.setProperty("webNMS",obj.getWebNMS());
        }

        if(!initialCheck(name, serverProp))
        {
            DistributedLogManager.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type "+requestID+" invoked for name "+name+" is dropped as initial check is failed", 4);
            return;
        }

        // This is null when initialCheck set no region, and it is passed on to sendData as it is.
        String regionName = serverProp.getProperty("region");
        Element elt = null;
        Properties prop = obj.getProperties();

        if(obj != null && requestID.equals("Status Update") && (obj instanceof SnmpNode || obj instanceof Node))
        {  
            DistributedLogManager.DISTOUT.log("AbstractTopoNotifier:: requestID: "+requestID+":: Sending status to central for :: Name: "+obj.getName()+", DisplayName: "+obj.getDisplayName()+", Status: "+obj.getStatus()+", State: "+obj.getState()+", DebounceCount: "+((OpManagerObject)obj).getDebounceCount()+", Managed : "+obj.getManaged()+", DeviceReachable : "+((obj.getUserProperty("DeviceReachable") != null) ? obj.getUserProperty("DeviceReachable") : "userProps is null"), 3); //No I18N
        }

        // Any request type starting with "Added" sends the full property set. webNMS is copied
        // from the event object into the properties only when they lack it.
        if(requestID.startsWith("Added"))
        {
            String webNMS = prop.getProperty("webNMS");
            if(webNMS == null)
            {
                webNMS = serverProp.getProperty("webNMS");
                if(webNMS != null)  //add only if the data not available in prop also.
                {
                    prop.setProperty("webNMS",webNMS);
                }
            }
            DistributedLogManager.DISTERR.log("ABST:UPDATE OBJECT DEBUG: ADDING OBJECT : "+obj.getName(), 4);
            elt = XmlParseUtil.createNodeFromProperties(prop,"Topology");
            // implClassName lets the receiving side create the same class reflectively in
            // setRequest.
            elt.setAttribute("implClassName",obj.getClass().getName());

            if(obj != null && obj.getClassname().equals("OpManagerObject")) { // NoI18n
                DistributedLogManager.DISTOUT.log("AbstractTopoNotifier:: requestID: "+requestID+":: Sending addObject data to central for :: Name: "+obj.getName()+", DisplayName: "+obj.getDisplayName(), 3); //No I18N
            }
        }
        else if(requestID.equals("Deleted"))
        {
            elt = XmlParseUtil.createNodeFromProperties(prop,"Topology");
            elt.setAttribute("implClassName",obj.getClass().getName());
        }
        else
        {
            Properties toSend = new Properties();
            try
            {
                int size = modifiedKeys.size();
                for (int i = 0; i < size; i++)
                {

                    String propName = (String) modifiedKeys.elementAt(i);
                    toSend.setProperty(propName, prop.getProperty(propName,""));
                }
            }
            catch (Exception ex)
            {
                DistributedLogManager.DISTERR.fail("Error in AbstractTopoNotifier.update :  Could not update object props, problem getting the modified properties. The requestID :"+requestID+" for Object : "+obj.getName(), ex); //No I18N

                return;
            }

            DistributedLogManager.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The requestID "+requestID+" for name "+obj.getName()+" with props "+toSend, 4);
            toSend.setProperty("name",name);
            elt = XmlParseUtil.createNodeFromProperties(toSend,"Topology");
        }
        // The request type goes on the element, not in the properties, and setRequest reads it
        // back from there.
        elt.setAttribute("requestID",requestID);
        Element el = XmlParseUtil.createDocElement(elt);
        sendData(el, regionName);
    }


    /**
     * Builds a "Bulk Delete" request for the parent of a deleted object, from a notification node.
     * Of the children it keeps the first PROPS attributes (falling back to the first DATA
     * attributes) and the first LEVEL value. It returns true when there is nothing to send or the
     * request was sent, and false only when initialCheck rejects it.
     */
    public boolean deleteObject(XMLNode node)
    {
        Hashtable attributes = null;
        Hashtable tempAttributes = null;
        String parentKey= null;
        String level = null;

        Vector childNodes = node.getChildNodes();
        Enumeration en = childNodes.elements();
        while (en.hasMoreElements())
        {
            XMLNode child = (XMLNode) en.nextElement();
            if (child == null)
            {
                continue;
            }
            if (child.getNodeName().equalsIgnoreCase("PROPS"))
            {
                if(attributes == null)
                {
                    attributes = child.getAttributeList();
                }
                DistributedLogManager.DISTERR.log("ABST: DELETE OBJECT DEBUG: The attribute of PROPS child: "+attributes,4);
            }
            else if (child.getNodeName().equalsIgnoreCase("LEVEL"))
            {
                if(level == null)
                {
                    level = (String) child.getAttribute("level");
                }
            }
            else if (child.getNodeName().equalsIgnoreCase("DATA"))
            {
                if(tempAttributes == null)
                {
                    tempAttributes= child.getAttributeList();
                }
            }
        }
        
        if(attributes == null)
        {
            attributes = tempAttributes;
        }
        if(attributes == null)
        {
            return true;
        }

        // When parentNet is present, it is used only if isNode is the string "true". Otherwise no
        // parent key is set, and the method returns true without sending.
        String parentNet = (String) attributes.get("parentNet");
        if(parentNet != null)
        {
            String isNode = (String) attributes.get("isNode");
            if(isNode != null && isNode.equals("true"))
            {
                parentKey = parentNet;
                DistributedLogManager.DISTERR.log("ABST: DELETE OBJECT DEBUG: Node deletion notification of nw deletion "+parentKey,4);
            }
        }
        else
        {
            // Without parentNet, the parent key is looked up in order: parentkey, then groupNames,
            // then parentObjectKey. The first key found wins.
            parentKey = (String) attributes.get("parentkey");
            if(parentKey == null)
            {
                parentKey = (String) attributes.get("groupNames");
            }
            if(parentKey == null)
            {
                parentKey = (String) attributes.get("parentObjectKey");
            }
        }
        
        if(parentKey == null)
        {
            return true;
        }

        String requestID = "Bulk Delete";
        Properties serverProp = new Properties();
        // The check gets an empty modified key list, since a bulk delete changes no single
        // property.
        serverProp.put("modifiedKeys",new Vector());
        serverProp.setProperty("requestID",requestID);
        if(!initialCheck(parentKey, serverProp))
        {
            DistributedLogManager.DISTERR.log("ABST: DELETE OBJECT DEBUG:  Initial check failed returning",4);
            return false;
        }
        String regionName = serverProp.getProperty("region");
        Properties toSend = new Properties();
        toSend.setProperty("parentKey",parentKey);

        // level is optional. setRequest parses it with Integer.parseInt to limit how deep the
        // delete goes.
        if(level != null)
        {
            toSend.setProperty("level",level);
        }

        Element elt = XmlParseUtil.createNodeFromProperties(toSend,"Topology");
        elt.setAttribute("requestID",requestID);

        if(requestID.equals("Bulk Delete Callback Response"))
        {
            DistributedLogManager.DISTERR.log("ABST: DELETE OBJECT DEBUG: Bulk delete call back send, the regionName "+regionName,4);
            Element el = XmlParseUtil.createDocElement(elt);
            sendDataAtLast(el, regionName);
        }
        else
        {
            DistributedLogManager.DISTERR.log("ABST: DELETE OBJECT DEBUG: Bulk delete send, the regionName"+regionName,4);
            Element el = XmlParseUtil.createDocElement(elt);
            sendData(el, regionName);
        }

        DistributedLogManager.DISTOUT.log("AbstractTopoNotifier:: requestID: "+requestID+": Delete Request sent to central for: "+(toSend != null ? toSend.toString():"null"),3); //No I18N

        return true;
    }

    /**
     * Records one object as deleted under its parent. It locks on the shared table, and any
     * exception is printed without being passed on.
     */
    private void populateDBHash(String objKey, String parentKey)
    {
        synchronized (deletedObjsHash)
        {
            try
            {
                deletedObjsHash.put(objKey,parentKey);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records each key in the vector under the same parent, all inside one lock on the table. A
     * key that fails, for example a non-string element, is printed and skipped, and the rest are
     * still added.
     */
    private static void populateDBHash(Vector objKeys, String parentKey)
    {
        synchronized (deletedObjsHash)
        {
            int size = objKeys.size();
            for(int i=0; i<size; i++)
            {
                try
                {
                    String objKey = (String) objKeys.elementAt(i);
                    deletedObjsHash.put(objKey, parentKey);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds the given children only when the parent key is already in the deleted table. Otherwise
     * nothing is recorded. Exceptions, including the table not yet being created, are printed and
     * swallowed.
     */
    public static void populateDeletedObjectsCache(Vector deletedMos, String deletedParentManagedObject)
    {
        try
        {
            if(deletedObjsHash.containsKey(deletedParentManagedObject))
            {
                populateDBHash(deletedMos, deletedParentManagedObject);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Applies a request from the peer. The request type is read from the element's requestID
     * attribute, the region from its region attribute and the object name from its properties.
     * Each bulk type returns once handled; every other type needs a name.
     */
    public void setRequest(DataObject dataObj)
    {
        // Data type 0 carries nothing to apply and is ignored.
        if(dataObj.getDataType() == 0)
        {
            return;
        }
        Element elt = dataObj.getElementData();// obtain data as DOM element
        Properties prop = XmlParseUtil.getProperties(elt); // obtain properties
                                               // from element
        String name = prop.getProperty("name"); // ManagedObject name
        String region = elt.getAttribute("region");// region name
        String requestID = elt.getAttribute("requestID"); // request type
        ManagedObject obj = null;

        if(requestID.equals("BulkDelete"))
        {
            try
            {
                String json = prop.getProperty("deviceList");
                // The device list is one string joined by "#opmpp#", so "a#opmpp#b" gives the two
                // names a and b for deletion.
                String deviceList[] = json.split("#opmpp#");
                new DeleteDevices().delete(deviceList);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            return;
        }

        if(requestID.equals("Bulk Delete"))
        {
            String parentKey = prop.getProperty("parentKey");
            String level = prop.getProperty("level");

            if(parentKey != null)
            {
                // When isRMMCentral is set, the site id is fetched before the delete, so the
                // managed endpoint count for that site can be updated after it.
                Long siteId=null;
                try
                {
                    if(NmsUtil.isRMMCentral)
                    {
                        siteId = RMMEndpointsUtil.getInstance().getSiteIdOfManagedDevice(parentKey);
                    }


                    Vector containers= NmsWrapperUtil.getContainersOfNetwork(parentKey);
                    if(containers.size() > 0)
                    {
                        DistributedLogManager.DISTERR.log("ABST: setRequest DEBUG: Bulk Delete No. of containers: "+containers.size()+"Containers list: "+containers,4);
                    }

                    // With a level, the parent and its sub elements are deleted down to that
                    // depth. Without one, the unbounded overload is used. A level that is not a
                    // number throws, which the catch below prints.
                    if(level != null)
                    {
                        NmsWrapperUtil.getTopoAPI().deleteObjectAndSubElements(parentKey,Integer.parseInt(level));
                    }
                    else
                    {
                        NmsWrapperUtil.getTopoAPI().deleteObjectAndSubElements(parentKey);
                    }

                    if(siteId != null)
                        RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(0, siteId);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            return;
        }

        if(requestID.equals("Bulk Delete Callback Response"))
        {
            String parentKey = prop.getProperty("parentKey");
            if(parentKey != null)
            {
                DistributedLogManager.DISTERR.log("ABST: setRequest DEBUG: Bulk Delete Callback received for parentKey : "+parentKey,4);
            }
            return;
        }
        
        if(requestID.equals("BulkAdded"))
        {
            NodeList  nodeList = elt.getElementsByTagName("Topology");
            int length = nodeList.getLength(); //No I18N
            // Worker count grows with the batch. It starts at 10, adds 10 for each full 254
            // elements once there are more than 200, and is capped at 300 and at the element
            // count. For example, 600 elements give 10 + 2*10 = 30, 5 elements give 5, and none
            // gives 0.
            int threadCount = 10;
            if(length > 200)
            {
                threadCount = threadCount + ((length/254)*10);
            }
            threadCount = threadCount > 300 ? 300 : threadCount;
            threadCount = length < threadCount ? length : threadCount;
            // one scheduler for every bulk add (sized by the first), so that no request leaves threads of its own behind
            Scheduler discoverySchedule = Scheduler.createScheduler("NetworkDiscovery", threadCount); //No I18N
            discoverySchedule.start();
            for(int i=0; i<length; i++)
            {
                Element elem =(Element)nodeList.item(i);
                // Every task is scheduled for now, so they all run as soon as a worker is free, in
                // no set order.
                discoverySchedule.scheduleTask(new BulkAddRunnable(elem, region), System.currentTimeMillis());
            }
            
            return;
        }

        if (name == null)
        {
            DistributedLogManager.DISTERR.fail("Invalid MO being sent : " + elt,null);

            return ;
        }

        if (requestID.startsWith("Added"))
        {                           
            try
            {
                // The object class comes from implClassName, so that class must be loadable here
                // and have a public no-argument constructor. Otherwise the add is logged and
                // dropped.
                obj = (ManagedObject) Class.forName(elt.getAttribute("implClassName")).newInstance();

                DistributedLogManager.DISTERR.log("ABST: setRequest DEBUG: Added request type received for name : "+name,4);

            }
            catch(Exception e)
            {
                DistributedLogManager.DISTERR.fail("Error while adding Object : " + name,null);
                return;
            }

            obj.setName(name);
            obj.setProperties(prop);

            addObject(obj, region);
            // The device cache is updated only on an isMSPCentral server and only for
            // OpManagerObject instances.
            if(NmsUtil.isMSPCentral && obj instanceof OpManagerObject)
            {
                DeviceCacheHandler.getInstance().addDevice((OpManagerObject)obj, region); //Add the object to cache
            }

            if( NmsUtil.isRMMCentral ){
                // On an isRMMCentral server, the endpoint count goes up only for managed objects
                // that are OpManagerObject or of type DISK or IpSlaMonitor.
                if(obj.getManaged() && ((obj instanceof OpManagerObject)
                        ||(obj.getType().equals("DISK") || obj.getType().equals("IpSlaMonitor"))))
                    RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(1,obj.getSiteID());

            }

            BusinessViewRuntime bvRuntime = BusinessViewRuntime.getInstance();
            bvRuntime.addMapSymbols(obj);
            
        }
        else if (requestID.equals("Deleted"))
        {                            
            try
            {
                obj = (ManagedObject) Class.forName(elt.getAttribute("implClassName")).newInstance();
            }
            catch(Exception e)
            {
                DistributedLogManager.DISTERR.fail("Error while deleting Object : " + name,e);
                return;
            }

            obj.setName(name);
            obj.setProperties(prop);
            try
            {
                // The object is locked before the delete. If locking throws, nothing is deleted
                // and the method returns.
                NmsWrapperUtil.getTopoAPI().lock(obj, 3, DBServer.topodb.getLockTimeout());
            }
            catch(Exception e)
            {
                DistributedLogManager.DISTERR.fail("Locking failed for : " + name,null);
                return;
            }

            try
            {
                // Nodes are deleted with a first flag of false and other objects with true. The
                // other flags are the same.
                if(obj instanceof Node)
                {
                    NmsWrapperUtil.getTopoAPI().deleteObject(obj, false, true);
                }
                else
                {
                    NmsWrapperUtil.getTopoAPI().deleteObject(obj, true, true);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return;
            }

            // Runs only after a successful delete, so polled data stays in place when the topology
            // delete threw.
            deletePDForMO(name);

            if(NmsUtil.isMSPCentral && obj instanceof OpManagerObject)
            {
                DeviceCacheHandler.getInstance().removeDevice(obj);
            }

           if( NmsUtil.isRMMCentral ){
                if(obj instanceof OpManagerObject || obj.getType().equals("IpSlaMonitor"))
                    RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(0,obj.getSiteID(),obj.getMoID());
            }

        }
        else
        {                             
            try
            {
                // Every other request type works on the existing local object, so an unknown name
                // ends the request here.
                obj = NmsWrapperUtil.getTopoAPI().getByName(name);
            }
            catch(Exception e)
            {
                DistributedLogManager.DISTERR.fail("Error while retrieving Object : " + name,e);
                return;
            }

            if(obj == null)
            {
                DistributedLogManager.DISTERR.fail("Invalid MO being sent : " + name,null);
                return;
            }
            
            // Business view symbols are re-cached for any rediscover request, and for update
            // requests that carry a category. The object is cast to OpManagerObject to read its
            // category.
            if(requestID.toLowerCase().indexOf("rediscover") != -1 || (requestID.toLowerCase().indexOf("update") != -1 && (prop != null && prop.getProperty("category") != null)))
            {
                BusinessViewRuntime.getInstance().addBusinessViewSymbolsToCache(obj, ((OpManagerObject)obj).getCategory());
            }

            if(requestID.equals("Refresh"))
            {
                DistributedLogManager.DISTERR.log("ABST: setRequest DEBUG: refresh received for name : "+name,4);
                // A copy is taken before the properties are applied, so the failure logs show the
                // properties exactly as the peer sent them.
                Properties propToLog = (Properties) prop.clone();
                obj.setProperties(prop);
                boolean status = false;
                try
                {
                    status = NmsWrapperUtil.getTopoAPI().refreshObject(obj);
                }
                catch(Exception e)
                {
                    DistributedLogManager.DISTERR.fail("Error while refreshing Object : " + propToLog,e);
                    return;
                }

                if(!status)
                {
                    DistributedLogManager.DISTERR.fail("Refresh Node Operation failed for : " + propToLog,null);
                }                
                
                return;
        
            }
            // name is removed before comparing, since it identifies the object rather than being a
            // property to change. From here on the key counts below exclude it.
            prop.remove("name");

            DistributedLogManager.DISTERR.log("ABST: setRequest DEBUG: "+requestID+"  received for name : "+name+" with props "+prop,4);

            // When every remaining peer value already matches locally, nothing is locked or
            // written.
            if(areSameObjects(prop, obj.getProperties()))
            {
                return;
            }

            boolean previous = obj.getStatusPollEnabled();
            boolean managed =  obj.getManaged();

            if(prop.containsKey("managed"))
            {
                String managedStrFromPeer = prop.getProperty("managed");
                // Only "true" in any letter case gives true. Any other value, or none, gives
                // false.
                boolean managedFromPeer = (new Boolean(managedStrFromPeer)).booleanValue();
                if(managed == managedFromPeer)
                {
                    // When exactly three keys remain, the message is treated as just a manage
                    // change. If the managed value is already the same, there is nothing left to
                    // do; otherwise the managed key is dropped so the other properties are still
                    // applied.
                    if(prop.size() == 3)
                    {
                        return;
                    }
                    else
                    {
                        prop.remove("managed");
                    }
                }
                else
                {
                    // For a three-key message that changes managed, the managed flag is set and
                    // the status is updated from the message's status key. A missing or
                    // non-numeric status throws and is only printed.
                    if(prop.size() == 3)
                    {
                        try
                        {
                            NmsWrapperUtil.getTopoAPI().setManaged(name, managedFromPeer);

                            DistributedLogManager.DISTERR.log("ABST: setRequest DEBUG: going to update status for name : "+name,4);
                            NmsWrapperUtil.getTopoAPI().updateStatus(name,Integer.parseInt(prop.getProperty("status")));

                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        return;
                    }
                    else
                    {
                        if(requestID.equals("Manage Update") && obj instanceof Network)
                        {
                            Vector nodes = new Vector();
                            Vector interfaces = new Vector();
                            try
                            {
                                nodes = NmsWrapperUtil.getTopoAPI().getNodesOfNetwork(name);
                                interfaces = NmsWrapperUtil.getTopoAPI().getInterfacesOfNetwork(name);    
                            }catch(Exception e)
                            {
                                DistributedLogManager.DISTERR.fail("Error while obtaining interface/Node list using TopoAPI "+name,null);
                            }

                            try
                            {
                                // A manage change on a network goes through setManagedAll and
                                // returns, skipping the generic property update below.
                                NmsWrapperUtil.getTopoAPI().setManagedAll((Network)obj, managedFromPeer);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                          
                            return;
                        }
                    }
                }
            }            
                        
            try
            {
                NmsWrapperUtil.getTopoAPI().lock(obj, 3, DBServer.topodb.getLockTimeout());
            }
            catch(Exception e)
            {
                DistributedLogManager.DISTERR.fail("Locking failed for : "+name,null);
            }

            // The peer's properties are copied over the local ones before the subclass corrects
            // the poll flag and the status times.
            obj.setProperties(prop);

            // The flag read before setProperties is passed in, so a poll flag sent by the peer
            // does not simply stick.
            obj.setStatusPollEnabled(isStatusPollEnabled(previous));

            if(prop.containsKey("statusChangeTime"))
            {
                obj.setStatusChangeTime(getStatusChangeTime(obj, region));
            }

            if(prop.containsKey("statusUpdateTime"))
            {
                obj.setStatusUpdateTime(getStatusUpdateTime(obj, region));
            }

            try
            {
                // After the update succeeds, an isRMMCentral server recounts managed endpoints
                // only for Manage Update requests on OpManagerObject, IpSlaMonitor or DISK
                // objects: 1 when now managed, 0 when not.
                NmsWrapperUtil.getTopoAPI().updateObject(obj, false, true);

                if( NmsUtil.isRMMCentral ){
                    if(requestID.equals("Manage Update") && (obj instanceof OpManagerObject
                            || obj.getType().equals("IpSlaMonitor") || obj.getType().equals("DISK")))
                    {
                        RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(obj.getManaged()?1:0, obj.getSiteID(), obj.getMoID()); //Update Managed Endpoints
                    }

                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the polled data stored under the object's name. A failure is logged and printed but
     * does not undo the topology delete already done.
     */
    private void deletePDForMO(String name)
    {
        PollAPI api = (PollAPI)NmsUtil.getAPI("PollAPI");
        try
        {
            api.deletePoll(name);
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Unable to delete PolledData for the deleted MO : "+name,e);
            e.printStackTrace();
        }
    }

    /**
     * Tells whether an object's parent is in the deleted table. An IpAddress is checked by its
     * parent network, a Node by its parent networks, and any other object by its parent key. On a
     * match the object itself is recorded, so its own children will also match. An empty table
     * returns false at once.
     */
    private boolean isParentObjectDeleted(ManagedObject obj)
    {
        boolean toRet = false;
        if(deletedObjsHash.size() == 0)
        {
            return false;
        }

        if(obj instanceof IpAddress)
        {
            String parentNet = (((IpAddress)obj).getParentNet());
            if(parentNet != null)
            {
                if(deletedObjsHash.containsKey(parentNet))
                {
                    populateDBHash(obj.getName(), parentNet);
                    return true;
                }
            }
        }
        else if (obj instanceof Node)
        {
            Vector parentNets = ((Node)obj).getParentNets();
            if(isDeletedAll(parentNets, obj.getName()))
            {
                return true;
            }
        }
        else
        {
            String parentObjectKey = obj.getParentKey();
            try
            {
                if(parentObjectKey != null)
                {
                    if(deletedObjsHash.containsKey(parentObjectKey))
                    {
                        populateDBHash(obj.getName(), parentObjectKey);
                        return true;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return toRet;
    }

    /**
     * Despite its name, this returns true as soon as any one of the node's parent networks is in
     * the deleted table, and records the node under that network only.
     */
    private boolean isDeletedAll(Vector parentNets, String nodeName)
    {
        Enumeration en = parentNets.elements();
        while(en.hasMoreElements())
        {
            String parentNet = (String) en.nextElement();
            if(deletedObjsHash.containsKey(parentNet))
            {
                populateDBHash(nodeName, parentNet);
                return true;
            }
        }

        return false;
    }

    /**
     * A plain key lookup. It is true only for keys recorded as deleted, and a failure counts as
     * not deleted.
     */
    public boolean isManagedObjectDeleted(String objName)
    {
        try
        {
            if(deletedObjsHash.size() == 0)
            {
                return false;
            }
            return deletedObjsHash.containsKey(objName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes a key and then, recursively, every key whose parent value is the removed key. For
     * example, with {A→P, B→A, C→B}, clearing A removes A, then B, then C, and leaves any entry
     * under P.
     */
    private void clearDeletedObjectCache(String objKey)
    {
        try
        {
            deletedObjsHash.remove(objKey);
            if(deletedObjsHash.containsValue(objKey))
            {
                Enumeration en = deletedObjsHash.keys();
                while(en.hasMoreElements())
                {
                    String key = (String) en.nextElement();
                    String value = (String) deletedObjsHash.get(key);
                    if(value.equals(objKey))
                    {
                        clearDeletedObjectCache(key);

                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets the managed flag on each name in turn. A name that fails is printed and the rest are
     * still processed. A null array throws.
     */
    public static void setManaged(String[] objs, boolean isManaged)
    {
        for(int i=0; i<objs.length; i++)
        {
            String objName = objs[i];
            try
            {
                NmsWrapperUtil.getTopoAPI().setManaged(objName, isManaged);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nothing is held here that needs releasing.
     */
    public void shutDown()
    {
    }

    /**
     * True when every peer key has a local value and that value is equal. A key missing locally
     * counts as a difference. An empty peer set gives true, so nothing is applied.
     */
    private boolean areSameObjects(Properties propsFromPeer, Properties objProps)
    {
        Enumeration en = propsFromPeer.keys();
        while(en.hasMoreElements())
        {
            String key = (String) en.nextElement();
            String valueHere = objProps.getProperty(key);

            if(valueHere == null)
            {
                return false;
            }

            if(propsFromPeer.getProperty(key).equals(valueHere))
            {
                continue;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * One bulk add task, run on the discovery scheduler. It holds one Topology element and the
     * region that its object is added under.
     */
    class BulkAddRunnable implements Runnable {

        
        Element elem;
        String region;
        BulkAddRunnable(Element elem, String region)
        {
            this.elem = elem;
            this.region = region;
        }
        /**
         * Adds the managed object described by this element as part of a bulk add.
         */
        @Override
        public void run() {
            
        // The properties map is created before the try, so the failure log can still print
        // whatever name was parsed before the error.
        ManagedObject obj = null;
        Properties objProp = new Properties();
            try
                {
                    obj = (ManagedObject) Class.forName(elem.getAttribute("implClassName")).newInstance();

                    String objPropStr = elem.getAttribute("Properties");
                    // The Properties attribute holds "#opmpp#"-separated items, each
                    // "key#opmp#value". For example, "name#opmp#n1#opmpp#type#opmp#Node" gives
                    // name=n1 and type=Node. Items with no separator are skipped.
                    String items[] = objPropStr.split("#opmpp#");
                    int propLength= items.length;
                    for(int j=0; j<propLength; j++)
                    {
                        String moProp = items[j];
                        Matcher m = propertyPattern.matcher(moProp);
                        if(m.find())
                        {
                            objProp.put(m.group(1), m.group(2));
                        }
                    }
                    DistributedLogManager.DISTERR.log("ABST: setRequest DEBUG: Added request type received for name : "+objProp.getProperty("name"),4);
                }
                catch(Exception e)
                {
                    DistributedLogManager.DISTERR.fail("Error while adding Object : " + objProp.getProperty("name"),null);
                    return;
                }

                // The name comes from the parsed properties, so an element whose properties lack
                // name yields an object with a null name.
                obj.setName(objProp.getProperty("name"));
                obj.setProperties(objProp);
                addObject(obj, region);

                //Update symbol to business view
                BusinessViewRuntime bvRuntime = BusinessViewRuntime.getInstance();
                bvRuntime.addMapSymbols(obj);
        }
    }
}
