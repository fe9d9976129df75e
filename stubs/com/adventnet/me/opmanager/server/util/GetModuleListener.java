// Stand-in for the host platform class com.adventnet.me.opmanager.server.util.GetModuleListener: not the vendor code. Queues data for one probe through the communication API registered as "SPPCommAPI".
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * The host knows the project's communication layer only through the object registered with
 * NmsUtil.setAPI("SPPCommAPI", ...): its package holds the session handler (SPPNOCHandler: getInstance(),
 * getSession(String), sendDataToPeer(String, DataObject, int)) and its parent package the DataObject factory
 * (DataObjectUtil.getDataObject(Object)). Everything is reached by reflection; nothing of the project is imported.
 */
public class GetModuleListener {
    private static GetModuleListener instance;

    public static synchronized GetModuleListener getInstance() {
        if (instance == null) {
            instance = new GetModuleListener();
        }
        return instance;
    }

    /**
     * Queues a project fw.DataObject for probeName: sets its user property "operation", its priority and
     * (through the session) its notification type. Throws when the communication is not running or the probe is unknown.
     */
    public void sendData(String operation, Object dataObject, int notificationType, String probeName, int priority) throws Exception {
        Class<?> doClass = dataObject.getClass();
        Properties up = (Properties) doClass.getMethod("getUserProperties").invoke(dataObject);
        up = up == null ? new Properties() : up;
        up.setProperty("operation", operation);
        doClass.getMethod("setUserProperties", Properties.class).invoke(dataObject, up);
        doClass.getMethod("setDataPriority", int.class).invoke(dataObject, priority);

        Object handler = handlerClass().getMethod("getInstance").invoke(null);
        if (handler.getClass().getMethod("getSession", String.class).invoke(handler, probeName) == null) {
            throw new Exception("No communication session for probe " + probeName);
        }
        Method send = handler.getClass().getMethod("sendDataToPeer", String.class, doClass, int.class);
        if (!((Boolean) send.invoke(handler, probeName, dataObject, notificationType))) {
            throw new Exception("Data of type " + notificationType + " not queued for probe " + probeName);
        }
    }

    /** Wraps a serializable payload (or an XML element, as XML data) in a project fw.DataObject and sends it like sendData (priority 0). */
    public void sendObject(String operation, Object payload, int notificationType, String probeName) throws Exception {
        sendData(operation, toDataObject(payload), notificationType, probeName, 0);
    }

    /** The project fw.DataObject (DataObjectUtil.getDataObject) carrying the payload, or the XML of an element. */
    public Object toDataObject(Object payload) throws Exception {
        Class<?> handler = handlerClass();
        String nocPackage = handler.getPackage().getName();
        Class<?> util = Class.forName(nocPackage.substring(0, nocPackage.lastIndexOf('.')) + ".DataObjectUtil", true, handler.getClassLoader());
        Class<?> type = payload instanceof org.w3c.dom.Element ? org.w3c.dom.Element.class : Object.class;
        return util.getMethod("getDataObject", type).invoke(null, payload);
    }

    private Class<?> handlerClass() throws Exception {
        Object api = NmsUtil.getAPI("SPPCommAPI");
        if (api == null) {
            throw new Exception("SPPCommAPI is not registered: the communication with the probes is not running");
        }
        return Class.forName(api.getClass().getPackage().getName() + ".SPPNOCHandler", true, api.getClass().getClassLoader());
    }
}
