/*
 * On a regional server (role 2), forwards each alert to the central server as an XML Event element
 * and applies alert operations that the central server sends back. The constructor subscribes the
 * instance for EVENT data. filter(Alert) serializes the alert's event and passes it to sendData
 * unless its category or alarm code is excluded. setRequest handles incoming AlarmOperation
 * elements by checking out the alert by entity, applying the operation, and unlocking it in a
 * finally block.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.alertdb.AlertAnnotation;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.FilterClient;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.text.MessageFormat;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * <p>
 * This filter class is to send the generated alert to Central Server
 * </p>
 * <p>
 * Alerts outside probe level(LogicalGroup, Self Monitoring) and Network_Connectivity alerts will not be sent to Central Server
 * </p>
 */


public class RegionalAlertFilter implements FilterClient, ModuleListener {

    /**
     * Registration happens at construction, so each instance built on a regional server subscribes
     * itself; a registration failure is only logged, and outgoing filtering still works.
     */
    public RegionalAlertFilter() {
        initialize();
    }

    private void initialize() {
        // only a regional server (role 2) listens for alert updates from the central server
        if (NmsUtil.getServerRole() == 2) {
            try {
                NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.EVENT, this);
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Exception while registering for Alert updates from Central Server ", e);
            }
        }
    }

    /**
     * Left empty; all setup runs in the constructor instead.
     */
    public void init() {

    }

    /**
     * Events pass through unchanged and are only logged; nothing is forwarded from here.
     */
    public Event filter(final Event event) {
        NmsLogMgr.eventAudit.log("EF - RegionalAlertForwarder executed : " + event.getEntity(), 4);
        return event;
    }

    public Alert filter(final Alert alert) {
        // On any other server role the alert is returned untouched and nothing is sent.
        if (NmsUtil.getServerRole() == 2) {
            NmsLogMgr.ALERT_AUDITUSER.log("AF - RegionalAlertForwarder executed : " + alert.getEntity(), 4);
            // Even on a regional server, no alert is forwarded while this setting is off.
            if(DistributedProbeUtil.isAlertFilterEnabled()){
                String category = alert.getCategory();
                String alarmCode = alert.getProperties().getProperty("ALARMCODE");
                // Alerts in these two categories, or with an alarm code beginning with this
                // prefix, stay on the regional server and are only logged.
                if(category.equals("SelfMonitoring") || category.equals("LogicalGroup") || alarmCode.startsWith("Network_Connectivity")){
                    DistributedLogManager.DISTERR.fail("SelfMonitoring event with entity :"+alert.getEntity()+" is not pushed to CentralServer", null);
                }else {
                    Event event = alert.getEvent();
                    Properties eventProp = event.getProperties();
                    // The local id is removed and the region ID is added before serializing, so
                    // the sent properties identify the origin region rather than the local record.
                    eventProp.remove("id");
                    eventProp.setProperty("region", NOCServerCommAPI.getInstance().getRegionID());
                    Element elt = XmlParseUtil.createNodeFromProperties(eventProp, "Event");
                    // The concrete Event class name travels as an attribute beside the serialized
                    // properties.
                    elt.setAttribute("implClassName", event.getClass().getName());
                    Element element = XmlParseUtil.createDocElement(elt);
                    DataObject dataObj = DataObjectUtil.getDataObject(element);
                    sendData(dataObj);
                }
            }
        }
        return alert;

    }

    /**
     * Selects priority 1 when sendEventsImmediate is set and 2 otherwise; the payload and module
     * ID are the same in both cases.
     */
    private void sendData(DataObject dataObj) {
        if (DistributedProbeUtil.sendEventsImmediate) {
            NOCServerCommAPI.getInstance().sendData(dataObj, DataTransferID.EVENT, 1);
        } else {
            NOCServerCommAPI.getInstance().sendData(dataObj, DataTransferID.EVENT, 2);
        }
    }

    /**
     * Returns the same EVENT value (2) used at registration.
     */
    @Override
    public int getModuleID() {
        return DataTransferID.EVENT;
    }

    @Override
    public void setRequest(DataObject dataObject) {
        // Data type 0 carries nothing to apply, so it is ignored.
        if (dataObject.getDataType() == 0) {
            return;
        }
        Element elt = dataObject.getElementData();
        // Elements with any other node name are ignored without logging.
        if (elt.getNodeName().equals("AlarmOperation")) {
            Properties prop = XmlParseUtil.getProperties(elt);
            String entity = prop.getProperty("entity");
            String notes = prop.getProperty("notes");
            String userName = prop.getProperty("userName");
            AlertAPI api = (AlertAPI) NmsUtil.getAPI("AlertAPI");
            Alert alert = null;
            try {
                alert = api.checkOutIfAvailable(entity);
            } catch (Exception e) {
                // A checkout failure is logged and the request is dropped without applying the
                // operation.
                DistributedLogManager.DISTERR.fail(NmsUtil.GetString("Unable to checkout alert whose entity is " + entity), e);
                try {
                    if (alert != null)
                    api.unlock(alert);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
            // Returns without unlocking, because no alert was checked out.
            if (alert == null)
                return;
                // Each case sets errMsg before doing its work, so the catch block logs the message
                // for the operation that failed, with entity as {0} and userName as {1}.
                String errMsg = null;
            try {
                // Operation 42 adds an annotation, 39 sets who from the request's "who" property,
                // and 40 sets who to "Unacknowledge". Any other code changes nothing, but the
                // alert is still unlocked.
                switch (Integer.parseInt(prop.getProperty("operation"))) {

                    case 42:
                        errMsg = "Error when updating annotation added from central server for the entity : {0} by {1} ";
                        AlertAnnotation alertAnno = new AlertAnnotation();
                        alertAnno.setEntity(entity);
                        alertAnno.setNotes(prop.getProperty("notes"));
                        alertAnno.setWho(userName);
                        FaultMgr faultMgr = EventMgr.getFaultMgr();
                        // The annotation is added through the fault manager by entity, not through
                        // the checked-out alert object.
                        faultMgr.addAnnotation(alertAnno,"rmiuser",false);
                        break;
                    case 39:
                        errMsg = "Error when processing pickup alert operation from central server for the entity : {0} by {1} ";
                        alert.setWho(prop.getProperty("who"));
                        EventMgr.getFaultMgr().updateAlert(alert,"rmiuser",true,false);
                        break;
                    case 40:
                        errMsg = "Error when processing unpick alert operation from central server for the entity : {0} by {1} ";
                        alert.setWho("Unacknowledge");
                        EventMgr.getFaultMgr().updateAlert(alert,"rmiuser",true,false);
                        break;
                }
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail(MessageFormat.format(NmsUtil.GetString(errMsg), new String[]{entity, userName}), e);
            } finally {
                // Runs whether a case succeeded, failed, or matched no case, so the checkout is
                // always released.
                try {
                    api.unlock(alert);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Has nothing to release.
     */
    @Override
    public void shutDown(){
    }
}
