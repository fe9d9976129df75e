package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Properties;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Unit of data exchanged between Central and a probe, made by DataObjectUtil.
 * The payload is a snapshot taken at creation: XML text of an element (data type 1)
 * or the serialized bytes of an object (data type 0).
 */
public class DataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private int dataType;
    private String xmlData;
    private byte[] objectBytes;
    private int notificationType = 0;
    private int dataPriority = 0;
    private String regionID = null;
    private String dataID = null;
    private String authKey = null;
    private Properties userProperties = null;

    DataObject(String xmlData) {
        this.dataType = 1;
        this.xmlData = xmlData;
    }

    DataObject(byte[] objectBytes) {
        this.dataType = 0;
        this.objectBytes = objectBytes;
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * Returns a new element parsed from the snapshot, null for object data.
     */
    public Element getElementData() {
        if (xmlData == null) {
            return null;
        }
        try {
            return XmlUtil.getSafeDocumentBuilder().parse(new InputSource(new StringReader(xmlData))).getDocumentElement();
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Cannot read the XML data of the DataObject", e);
            return null;
        }
    }

    /**
     * Returns a new copy of the object given at creation (read through the host's class filter), null for XML data.
     */
    public Object getObjectData() {
        if (objectBytes == null) {
            return null;
        }
        try (ITOMObjectInputStream in = new ITOMObjectInputStream(new ByteArrayInputStream(objectBytes))) {
            return in.readObject();
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Cannot read the object data of the DataObject", e);
            return null;
        }
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public String getRegionID() {
        return regionID;
    }

    public void setRegionID(String regionID) {
        this.regionID = regionID;
    }

    public int getDataPriority() {
        return dataPriority;
    }

    public void setDataPriority(int dataPriority) {
        this.dataPriority = dataPriority;
    }

    public Properties getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(Properties userProperties) {
        this.userProperties = userProperties;
    }

    public String getDataID() {
        return dataID;
    }

    public void setDataID(String dataID) {
        this.dataID = dataID;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }
}
