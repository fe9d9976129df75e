/*
 * Applies device-template changes received as notifications to the local database and the NCM XML
 * files, and on server role 1 passes some of them on to regions. The singleton registers itself at
 * construction, with SPPNOCHandler on role 1 or with NOCServerCommAPI on role 2, provided
 * NCMEEUtil reports a valid installation; shutDown removes the same registration. setRequest reads
 * an operation code from the notification map and dispatches to one handler, each reading its own
 * keys from that map. Handlers print exceptions raised inside their try blocks rather than passing
 * them on.
 */
package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.devicetemplate.DeviceTemplateMgr;
import com.adventnet.ncm.devicemgmt.devicetemplate.NewDeviceTemplate;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Persistence;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.itomee.ncm.fw.NCMDataTransferID;
import com.me.opmanager.itomee.ncm.noc.NCMEEStartupDownloadListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NCMEEDeviceTemplateListener implements ModuleListener {

    /**
     * Keys of the notification map; handlers read values with casts, so a value of another type
     * throws ClassCastException.
     */
    public static final String OPERATION_TYPE_STRING = "OperationType";
    /**
     * The value under this key depends on the operation: a persistence DataObject for add template
     * and add/update table, a Long template id for delete, and a HashMap of Delete, Add and Update
     * lists for edit.
     */
    public static final String DATA_OBJECT_STRING = "DataObject";
    public static final String DATA_CRI_STRING = "Criteria";
    /**
     * For demote it marks a flow-exported configlet; for table changes it picks add over update.
     * Either way a missing value fails on unboxing.
     */
    public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";
    public static final String DYNAMIC_DT_DATA_STRING = "dynamicDTFile";
    public static final String PERSONALITY_CONF_DATA_STRING = "personalityConfiguration";
    public static final String MESSAGE_PARSER_DATA_STRING = "MessageParser";
    public static final String MESSAGE_PARSER_FILE = "MessageParserFileName";
    public static final String MAP_OBJECT_STRING = "MapObject";
    public static final String PARAMS_OBJECT_STRING = "ParamsObject";
    public static final String CONFIGLETID = "ConfigletId";
    public static final String TEMPLATEID = "TemplateId";

    /**
     * Operation codes carried under OperationType and matched in setRequest's switch.
     */
    public static final int OPERATION_ADD_TEMPLATE = 1;
    public static final int OPERATION_DELETE_TEMPLATE = 2;
    public static final int OPERATION_ADD_FLOWCONFIG = 3;
    public static final int OPERATION_ADD_UPDATE_DT_TABLE = 4;
    public static final int OPERATION_ADD_SYSOID = 5;
    public static final int OPERATION_DEMOTE_CONFIG = 6;
    public static final int OPERATION_DELETE_SYSOID = 7;
    public static final int OPERATION_EDIT_DT = 8;

    /**
     * Created once by synchronized getInstance, so the registration in the constructor happens
     * only once.
     */
    private static NCMEEDeviceTemplateListener instance = null;

    public static synchronized NCMEEDeviceTemplateListener getInstance() {
        if (instance == null) {
            instance = new NCMEEDeviceTemplateListener();
        }
        return instance;
    }

    private NCMEEDeviceTemplateListener() {
        // The first getInstance call is what subscribes this listener for notifications.
        registerForResponse();
    }

    private void registerForResponse() {
        try {
            // An invalid installation, or any role other than 1 or 2, registers nothing, so no
            // notifications arrive.
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(NCMDataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER, this);
            } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(NCMDataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER, this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setRequest(DataObject dataObject) {

        // A missing OperationType makes the unboxing throw NullPointerException out of setRequest;
        // codes without a case are ignored.
        HashMap<String, Object> notifyMap = (HashMap) dataObject.getObjectData();
        int operationType = (Integer) notifyMap.get(OPERATION_TYPE_STRING);
        switch (operationType) {
            case OPERATION_ADD_TEMPLATE:
                handleAddTemplate(notifyMap);
                // Only add template and add/update table are forwarded on role 1, after being
                // applied locally, with the notification's region ID passed along.
                if (1 == NmsUtil.getServerRole()) {
                    NCMEESettingsListener.distributeData(dataObject, dataObject.getRegionID(), NCMDataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER);
                }
                break;
            case OPERATION_DELETE_TEMPLATE:
                handleDeleteTemplate(notifyMap);
                break;
            case OPERATION_ADD_FLOWCONFIG:
                handleAddFlowConfig(notifyMap);
                break;
            case OPERATION_ADD_UPDATE_DT_TABLE:
                handleAddUpdateOfTable(notifyMap);
                if (1 == NmsUtil.getServerRole()) {
                    NCMEESettingsListener.distributeData(dataObject, dataObject.getRegionID(), NCMDataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER);
                }
                break;
            case OPERATION_DEMOTE_CONFIG:
                handleDemoteConfig(notifyMap);
                break;
            case OPERATION_DELETE_SYSOID:
                handleDeleteSysOID(notifyMap);
                break;
            case OPERATION_EDIT_DT:
                handleEditDeviceTemplate(notifyMap);
                break;
        }

    }

    private void handleDeleteSysOID(HashMap notifyMap) {
        try {
            // Removes the rows matched by the received Criteria.
            Criteria cri = (Criteria) notifyMap.get(DATA_CRI_STRING);
            DataAccess.delete(cri);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleDemoteConfig(HashMap notifyMap) {
        try {
            Long configletId = (Long) notifyMap.get(CONFIGLETID);
            Long templateId = (Long) notifyMap.get(TEMPLATEID);
            // True deletes a flow-exported configlet, false a promoted one, both by configlet and
            // template id.
            boolean isFlow = (Boolean) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
            if (isFlow) {
                RESTApiQueryUtil.getInstance().deleteFlowExportedConfiglet(configletId, templateId);
            } else {
                RESTApiQueryUtil.getInstance().deletePromotedConfiglet(configletId, templateId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleAddUpdateOfTable(HashMap<String, Object> notifyMap) {
        try {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
            // True inserts the rows, false updates existing ones.
            boolean isAdd = (Boolean) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
            if (isAdd) {
                DataAccess.add(dObj);
            } else {
                DataAccess.update(dObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleAddFlowConfig(HashMap notifyMap) {
        try {
            HashMap map = (HashMap) notifyMap.get(MAP_OBJECT_STRING);
            RESTApiQueryUtil.getInstance().addFlowConfiglet(map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleDeleteTemplate(HashMap notifyMap) {
        try {
            // Unboxing here fails on a missing id; the exception is printed and nothing is
            // deleted.
            long deviceTemplateId = (Long) notifyMap.get(DATA_OBJECT_STRING);
            DeviceTemplateMgr.getInstance().deleteDeviceTemplate(deviceTemplateId, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleAddTemplate(HashMap notifyMap) {
        // Read before the try, so a wrong type here throws out of setRequest rather than being
        // printed.
        Document docReceived = (Document) notifyMap.get(DYNAMIC_DT_DATA_STRING);
        Document messageParser = (Document) notifyMap.get(MESSAGE_PARSER_DATA_STRING);
        String messageFileName = (String) notifyMap.get(MESSAGE_PARSER_FILE);
        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
        try {
            // Taken before DataAccess.add, so a personality inserted by this same DataObject still
            // counts as new and its DT table gets merged.
            List<String> uniquePersonality = NCMEEUtil.getInstance().getUniqueKeys("NCMPersonality", "PERSONALITYNAME");
            DataAccess.add(dObj);
            HashMap dataMap = (HashMap) notifyMap.get(PERSONALITY_CONF_DATA_STRING);
            String tableName = (String) dataMap.get("tableName");
            String personalityName = (String) dataMap.get("personalityName");

            // An existing personality skips the XML merge and schema reload; the message parser
            // file below is handled either way.
            if (!uniquePersonality.contains(personalityName)) {
                Document document = null;
                if (docReceived != null) {
                    document = getDocument(FileConstants.NCM_DYNAMIC_DT_FILE);
                    XPathFactory xpf = XPathFactory.newInstance();
                    XPath xpath = xpf.newXPath();
                    // table name is bound as a variable rather than concatenated into the expression
                    xpath.setXPathVariableResolver(variableName -> "name".equals(variableName.getLocalPart()) ? tableName : null);
                    XPathExpression expression = xpath.compile("//DTTable[@name=$name]");
                    // Looks in the local file first; if the table is already there, the file is
                    // left unchanged.
                    Node personalitynode = (Node) expression.evaluate(document, XPathConstants.NODE);
                    if (personalitynode == null) {
                        xpf = XPathFactory.newInstance();
                        xpath = xpf.newXPath();
                        xpath.setXPathVariableResolver(variableName -> "name".equals(variableName.getLocalPart()) ? tableName : null);
                        expression = xpath.compile("//DTTable[@name=$name]");
                        personalitynode = (Node) expression.evaluate(docReceived, XPathConstants.NODE);
                        if (personalitynode != null) {
                            // importNode makes a deep copy owned by the local document; appending
                            // the received node directly would raise a DOM WRONG_DOCUMENT_ERR
                            // because it belongs to docReceived.
                            Node importedNode = document.importNode(personalitynode, true);
                            document.getDocumentElement().appendChild(importedNode);
                            // The merged document goes back to the same dynamic DT file path it
                            // was read from.
                            NCMEEStartupDownloadListener.populateDTXMLFile(document, FileConstants.NCM_DYNAMIC_DT_FILE);
                        }
                    }

                    // Runs whenever a received document is present for a new personality, even if
                    // the table already existed locally.
                    DeviceTemplateMgr.populateDynamicDTSchema();
                }
            }
            if (messageFileName != null) {
                File parserDir = new File(FileConstants.NCM_DT_MSG_PARSER_DIR);
                // Example with parser dir /x/parsers: "a.xml" resolves to /x/parsers/a.xml and is
                // written, while "../a.xml" resolves to /x/a.xml and is skipped.
                if (isInsideDirectory(parserDir, new File(parserDir, messageFileName))) {
                    NCMEEStartupDownloadListener.populateMsgParserXMLFile(messageParser, FileConstants.NCM_DT_MSG_PARSER_DIR + File.separator + messageFileName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleEditDeviceTemplate(HashMap notifyMap) {
        // Fetched before the try and used only for the Update list.
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        HashMap dataMap = (HashMap) notifyMap.get(DATA_OBJECT_STRING);
        try {
            com.adventnet.persistence.DataObject dataObject = null;
            Map map = null;
            // Lists run in the order Delete, Add, Update. A missing list throws inside the try,
            // the exception is printed, and later lists are skipped, while changes already made
            // stay.
            ArrayList deleteList = (ArrayList) dataMap.get("Delete");
            for (int deleteCnt = 0; deleteCnt < deleteList.size(); deleteCnt++) {
                map = (Map) deleteList.get(deleteCnt);
                // Per entry only the first key present counts, in the order delete,
                // deleteOperation, deleteProtocol; entries with none of them are skipped.
                if (map.get("delete") != null) {
                    DataAccess.delete((Criteria) map.get("delete"));
                } else if (map.get("deleteOperation") != null) {
                    HashMap delMap = (HashMap) map.get("deleteOperation");
                    String protocolId[] = (String[]) delMap.get("devProtocolId");
                    String executionGrpId = (String) delMap.get("executionGrpId");
                    long dtId = (Long) delMap.get("deviceTemplateID");
                    NewDeviceTemplate.getInstance().deleteOperation(dtId, executionGrpId, protocolId);
                } else if (map.get("deleteProtocol") != null) {
                    HashMap delMap = (HashMap) map.get("deleteProtocol");
                    String protocolId[] = (String[]) delMap.get("devProtocolId");
                    long dtId = (Long) delMap.get("deviceTemplateID");
                    NewDeviceTemplate.getInstance().deleteProtocol(dtId, protocolId);
                }
            }
            ArrayList addList = (ArrayList) dataMap.get("Add");
            for (int addCnt = 0; addCnt < addList.size(); addCnt++) {
                map = (Map) addList.get(addCnt);
                if (map.get("add") != null) {
                    DataAccess.add((com.adventnet.persistence.DataObject) map.get("add"));
                } else if (map.get("associateResource") != null) {
                    dataObject = (com.adventnet.persistence.DataObject) map.get("associateResource");
                    DataAccess.add(dataObject);
                    NewDeviceTemplate.getInstance().associateToResourceTable(dataObject);
                } else if (map.get("associateCredential") != null) {
                    HashMap credMap = (HashMap) map.get("associateCredential");
                    dataObject = (com.adventnet.persistence.DataObject) credMap.get("protocolObj");
                    DataAccess.add(dataObject);
                    NewDeviceTemplate.getInstance().associateToNCMCredentialValueTable((Long) credMap.get("deviceTemplateID"), dataObject);
                } else if (map.get("associateAsNewProtocol") != null) {
                    HashMap protocolMap = (HashMap) map.get("associateAsNewProtocol");
                    dataObject = (com.adventnet.persistence.DataObject) protocolMap.get("protocolObj");
                    DataAccess.add(dataObject);
                    NewDeviceTemplate.getInstance().associateToNCMCredentialValueTable((Long) protocolMap.get("deviceTemplateID"), dataObject);
                }
            }
            ArrayList updateList = (ArrayList) dataMap.get("Update");
            for (int editCnt = 0; editCnt < updateList.size(); editCnt++) {
                // Updates go through the looked-up Persistence instead of DataAccess.
                persistence.update((com.adventnet.persistence.DataObject) updateList.get(editCnt));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Canonical forms resolve ".", ".." and symbolic links before comparing. Path.startsWith
     * compares whole name elements, so /x/parsers2/a.xml is not inside /x/parsers, and the
     * directory itself is excluded by the equals check.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        File baseDir = dir.getCanonicalFile();
        File target = file.getCanonicalFile();
        return !target.equals(baseDir) && target.toPath().startsWith(baseDir.toPath());
    }

    private Document getDocument(String filePath) throws Exception {
        File inputFile = new File(filePath);
        DocumentBuilder db = XmlUtil.getSafeDocumentBuilder();
        Document doc = db.parse(inputFile);
        // normalize merges adjacent text nodes so later lookups see one node per text run.
        doc.getDocumentElement().normalize();
        return doc;
    }

    @Override
    public int getModuleID() {
        // The same transfer ID under which registerForResponse subscribed this listener.
        return NCMDataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER;
    }

    @Override
    public void shutDown() {
        // Installation and role are checked again at shutdown time, mirroring registerForResponse.
        if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(NCMDataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER);
        } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(NCMDataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER);
        }
    }
}
