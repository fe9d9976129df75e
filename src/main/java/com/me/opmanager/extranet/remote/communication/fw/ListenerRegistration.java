package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.management.scheduler.Scheduler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * This class is used for calling data based on the Notification Type
 * If more than one DMS configured then the data collected from the multiple DMSs will be handled in parallel.
 * Data of each DMS is handled in sequential order; at any time only one task is maintained for each DMS.
 */

public class ListenerRegistration {

    /**
     * Maps a region ID to its single pending ListenerNotifier. Having at most one per region keeps
     * each region's data in order.
     */
    private Hashtable probeList = null;
    private Hashtable listenerList = null;
    private Hashtable errorNotifierList = null;    
    /**
     * The schedulers are static and shared by all instances. Only the first constructor after
     * startup or shutDown creates them.
     */
    private static Scheduler listenerScheduler = null;
    private static Scheduler onDemandScheduler = null;
    private static Scheduler deregisterScheduler = null;    
    private static DataObject deregData = null;
    protected static int bufferSize = 0;
    private Object shutDownObject = null;

    /**
     * intializing and getting the extra workerthread instance to queue the jobs into
     *
     */
    public ListenerRegistration() {

        probeList = new Hashtable();
        listenerList = new Hashtable();
        errorNotifierList = new Hashtable();
        shutDownObject = new Object();
        if(listenerScheduler == null){
            // One worker per regional server, so that many regions can be processed in parallel.
            int workers_count = RegionalServerHandler.getInstance().getRegionalServerCount();
            listenerScheduler = Scheduler.createScheduler("Opmee_Communication",workers_count);
            listenerScheduler.start();        
        }
        if(onDemandScheduler == null){
            onDemandScheduler = Scheduler.createScheduler("Opmee_OnDemandScheduler",3);
            onDemandScheduler.start();        
        }         
    }

    /**
     * Register ModuleListener for particular Notification Type
     *
     * @param notificationType NotificationType ID value type of integer
     * @param listener         The ModuleListener implementation object
     * @throws Exception if Notification already registered for some other class
     */
    public void registerForNotification(int notificationType, ModuleListener listener) throws Exception {
        try {
            String notifTypeStr = String.valueOf(notificationType);
            // Keys are the decimal string of the ID. A second listener for the same type throws.
            if (listenerList.get(notifTypeStr) != null) {
                throw new IllegalArgumentException("Already registered for this notification Type");
            }
            listenerList.put(notifTypeStr, listener);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Register ModuleListener for particular Notification Type with timeout value
     * If no response is received then the failure error message will be sent to the listener after timeout
     * @param notificationType NotificationType ID value type of integer
     * @param listener         The ModuleListener implementation object
     * @param timeout          timeout value in seconds
     * @throws Exception       if Notification already registered for some other class
     */
    public void registerForNotification(int notificationType, ModuleListener listener, long timeout) throws Exception {
        registerForNotification(notificationType, listener);
        deregisterScheduler = getDeregistrationScheduler();
        ErrorNotifier en = new ErrorNotifier(notificationType);
        // The timeout is in seconds, e.g. 30 fires 30000 ms later. The on-demand reply removes the
        // task before it runs.
        deregisterScheduler.scheduleTask(en, System.currentTimeMillis() + timeout * 1000);
        errorNotifierList.put(String.valueOf(notificationType), en);
    }

    /**
     * Creates the Scheduler for the De-Registration tasks
     */
    private synchronized Scheduler getDeregistrationScheduler() {
        // Synchronized so the scheduler and the shared deregData are created once.
        if (deregisterScheduler == null) {
            deregisterScheduler = Scheduler.createScheduler("DeRegisterScheduler", 1);
            deregisterScheduler.start();
            createDeregistrationElement();
        }
        return deregisterScheduler;
    }

    /**
     * Creates the element to be sent to the corresponding ModuleListener when timeout occurs
     */
    private void createDeregistrationElement() {
        Properties deregProp = new Properties();
        deregProp.put("Error", "No response from the DMS. The DMS may be down");
        Element deregEle = XmlParseUtil.createNodeFromProperties(deregProp, "Error");
        Element element = XmlParseUtil.createDocElement(deregEle);
        deregData = DataObjectUtil.getDataObject(element);
    }

    /**
     * Returns true if there is a ModuleListener registered for the NotificationType else false
     */
    public boolean isNotificationTypeExist(int notificationType) {
        String notifTypeStr = String.valueOf(notificationType);
        if (listenerList.get(notifTypeStr) != null) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the DataObject and queues it for the registered ModuleListeners
     *
     * @param dataObject DataObject includes one or more data objects
     * @return true if the objects were queued for the ModuleListeners else false
     */
    public boolean publish(DataObject dataObject) {

        // Returns false for null data or when no listener exists. Nothing is added to bufferSize
        // in those cases.
        if(dataObject == null){
            return false;
        }

        if (listenerList.size() == 0) {
            return false;
        }
        int priority = dataObject.getDataPriority();
        try {

            // priority 0 is handled on demand, the rest is queued per region
            if (priority == 0) {
                OnDemandListenerNotifier th = new OnDemandListenerNotifier(dataObject);
                onDemandScheduler.scheduleTask(th,System.currentTimeMillis()+10L);
            } else {
                // bufferSize counts queued per-region objects. ListenerNotifier.run decrements it
                // once per object.
                synchronized (ListenerRegistration.class) { bufferSize++; }
                String probeName = dataObject.getRegionID();
                boolean toSchedule = false;
                ListenerNotifier ln = null;
                // This lock is the same one run takes at its end. Data appended here is either
                // seen by that final check or gets this notifier scheduled again.
                synchronized (this){
                    ln = (ListenerNotifier) probeList.get(probeName);
                    if (ln == null) {
                        ln = new ListenerNotifier(probeName);
                        probeList.put(probeName, ln);
                        toSchedule = true;
                    }
                    ln.setDataObject(dataObject);
                    // A notifier that is not currently running must be scheduled, otherwise its
                    // data would wait indefinitely.
                    if (!toSchedule && !(ln.getSchedulerStatus())) {
                        toSchedule = true;
                        probeList.put(probeName, ln);
                    }
                }
                if(toSchedule){
                    listenerScheduler.scheduleTask(ln,System.currentTimeMillis());
                }
            }

        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Error in publishing element to the listeners", e);
            return false;
        }
        return true;
    }

    /**
     * DeRegister the listener for that particular module If required
     *
     * @param notificationType This Id is decide the instance of the Module
     */
    public void deRegister(int notificationType) {
        String notifTypeStr = String.valueOf(notificationType);
        listenerList.remove(notifTypeStr);
    }

    /**
     * Shutting down the Probe Communication
     */
    public void shutDown() {
        try {
            // Polls every 100 ms until every region's notifier has drained and removed itself.
            // Idle notifiers are run directly on this thread.
            while(!probeList.isEmpty()){
                try{
                    Thread.sleep(100);
                }catch(Exception e){}
                Enumeration e = probeList.elements();
                if(e != null){
                    while(e.hasMoreElements()){
                        ListenerNotifier ln = (ListenerNotifier)e.nextElement();
                        if(!ln.getSchedulerStatus()){
                            ln.run();
                        }
                    }
                }
            }
            Enumeration en = listenerList.elements();
            while(en.hasMoreElements()){
                try{
                   ((ModuleListener)en.nextElement()).shutDown();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
         } catch (Exception e) {
            e.printStackTrace();
        } finally{
             // Clearing these lets the next constructor create new schedulers. deregisterScheduler
             // is not cleared.
             onDemandScheduler = null;
             listenerScheduler = null;
        }

    }

    /**
     * Checks whether the given DMS probe is valid. Always true here; subclasses may override it.
     *
     * @return true if DMS is valid probe
     */
    protected boolean isValidProbe(String probeName) {
        return true;
    }

    /**
     * This class forms the task to be added in the thread pool
     */
    private class ListenerNotifier implements Runnable {

        private Vector dataList = null;
        private String probeName = null;
        private boolean schedulerStatus = false;

        public ListenerNotifier(String probeName) {
            dataList = new Vector();
            this.probeName = probeName;
        }

        public void setDataObject(DataObject dataObject) {
            dataList.add(dataObject);
        }
        
        public boolean getSchedulerStatus(){
            return schedulerStatus;
        }

        @Override
        public synchronized void run() {
            // Stays true while draining, so publish does not schedule this region again.
            schedulerStatus = true;
            while(!dataList.isEmpty()){
                try {
                    DataObject dataObject = (DataObject)dataList.remove(0);
                    // Each queued object carries a Vector of inner objects, each routed by its own
                    // notification type. Removing index 0 size times delivers them in order. An
                    // exception drops the rest of that batch.
                    Vector dataObjectVec = (Vector)dataObject.getObjectData();
                    for(int i=dataObjectVec.size();i>0;i--){
                        DataObject dataObj = (DataObject)dataObjectVec.remove(0);
                        int notificationType = dataObj.getNotificationType();
                        String notType = String.valueOf(notificationType);
                        ModuleListener listener = (ModuleListener) listenerList.get(notType);
                        if (listener != null && isValidProbe(probeName)) {
                            listener.setRequest(dataObj);
                        } else {
                            DistributedLogManager.DISTERR.fail("Data lost for Region " + probeName+ " since DMSname is invalid or no listener registered for module id. "+notType, null);
                        }
                    }
                } catch (Exception e) {
                    DistributedLogManager.DISTERR.fail("Error occurs in processing the data in Listener Registration", e);
                }
                // Decremented even when processing failed, keeping the count matched to publish.
                synchronized (ListenerRegistration.class) { bufferSize--; }
            }
            // data added by publish after the last check is run by this task again, not left behind
            synchronized (ListenerRegistration.this) {
                if (!dataList.isEmpty()) {
                    listenerScheduler.scheduleTask(this, System.currentTimeMillis());
                    return;
                }
                // Two-argument remove only clears the entry if it still maps to this notifier.
                probeList.remove(probeName, this);
                schedulerStatus = false;
            }
        }
    }

    /**
     * This class providing the task to the scheduler to push to ModuleListener for ondemad wise
     */
    private class OnDemandListenerNotifier implements Runnable {

        private DataObject dataObject = null;

        public OnDemandListenerNotifier(DataObject dataObj) {
            dataObject = dataObj;
        }

        @Override
        public void run() {
            try {
                int notificationType = dataObject.getNotificationType();
                String notType = String.valueOf(notificationType);
                ModuleListener listener = (ModuleListener) listenerList.get(notType);
                if (listener != null) {
                    listener.setRequest(dataObject);
                    // A delivered reply cancels the pending timeout for this notification type.
                    ErrorNotifier en = (ErrorNotifier) errorNotifierList.remove(notType);
                    if(en!=null){
                        deregisterScheduler.removeTask(en);
                    }
                } else {
                    DistributedLogManager.DISTERR.fail("Data lost since the DMS is invalid or no listener registered.", null);
                }
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Error occurs in processing the data in Listener Registration", e);
            }
        }
    }

    /**
     * This class is just to move to ModuleListener when the timeout occurs
     */
    private class ErrorNotifier implements Runnable {

        private int notification;

        public ErrorNotifier(int notificationType) {
            notification = notificationType;
        }

        @Override
        public void run() {
            ModuleListener listener = (ModuleListener) listenerList.get(String.valueOf(notification));
            if (listener != null) {
                // On timeout the listener gets the shared "Error" object and stays registered.
                listener.setRequest(deregData);
                errorNotifierList.remove(String.valueOf(notification));
            } else {
                DistributedLogManager.DISTERR.fail("Data lost since no listener registered.", null);
            }
        }
    }

}
