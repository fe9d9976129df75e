/*
 * Loads one XML configuration file from the configuration directory into two property sets held by
 * one shared instance: the attributes of the MainProps element, and the Name/Value pairs of
 * Property elements under UserProps. The constructor parses the file once, and the getters read
 * the cached sets. editInitImpl rewrites the InitImpl attribute in the file and then reloads both
 * sets. The loader and every public read are synchronized on the instance, so a read never runs
 * while a reload is in progress; editInitImpl is not synchronized itself but ends in the
 * synchronized loadFile.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SPPCommParser 
{
    /**
     * Absolute path of the XML file, fixed in the constructor; loadFile reads it and editInitImpl
     * both reads and overwrites this same path.
     */
    private String fileName;
    /**
     * Created lazily by getInstance and null until its first call.
     */
    private static SPPCommParser instance = null;
    /**
     * Attributes of MainProps keyed by attribute name; each loadFile call replaces it with a fresh
     * object.
     */
    private Properties communicationProps = null;
    /**
     * Trimmed Name/Value pairs from the Property elements under UserProps; each reload also
     * replaces it.
     */
    private Properties userProps = null;
    
    /**
     * Parses the file at construction, so a bad file is reported when the instance is first
     * requested; loadFile logs a failure itself, so construction still completes.
     */
    private SPPCommParser(){
        fileName = FileConstants.CONF_DIR+"CommunicationInfo.xml";
        loadFile();
    }
    
    /**
     * Synchronized on the class, so concurrent first calls build only one instance and read the
     * file only once.
     */
    public static synchronized SPPCommParser getInstance(){

        if(instance == null){
            instance = new SPPCommParser();
        }
        
        return instance;
    }
    
    /**
     * Merges both sets into a new Properties. userProps is added last, so a key present in both
     * takes the user value. Example: MainProps port=80 and a Property with Name=port Value=90
     * yield port=90.
     */
    public synchronized Properties getCommunicationProps(){
    	Properties toReturn = new Properties();
    	toReturn.putAll(communicationProps);
    	toReturn.putAll(userProps);
        return toReturn;
    }
    
    /**
     * Returns the cached object itself, not a copy; a later reload assigns a new object, so a
     * reference taken earlier keeps the old values.
     */
    public synchronized Properties getMainProps(){
        return communicationProps;
    }
    
    /**
     * Same as getMainProps: the cached object is returned directly, and a reload replaces it.
     */
    public synchronized Properties getUserProps(){
        return userProps;
    }
    
    /**
     * Both sets get new empty objects before any parsing, so after a failure they are non-null but
     * may be empty or only partly filled.
     */
    private synchronized void loadFile() {
        try
        {
        	communicationProps = new Properties();
            userProps = new Properties();
            
            File file = new File(fileName);
            Element root = XmlParseUtil.getXmlDocument(file, true);

            
            NodeList commNode = root.getElementsByTagName("Communication");
            // Exactly one Communication element is required. With zero or more than one, a message
            // is printed, the exception is thrown, and the catch below logs it, leaving both sets
            // empty.
            if(commNode.getLength() == 0) {
                SystemUtil.cout.println("");
                SystemUtil.cout.println(NmsUtil.GetString("CommunicationInfo.xml contains no entries. Please configure the CommunicationInfo.xml properly and restart"));
                throw new IllegalArgumentException("CommunicationInfo Xml contains no entries");
            }
            if(commNode.getLength() > 1) {
                SystemUtil.cout.println("");
                SystemUtil.cout.println(NmsUtil.GetString("CommunicationInfo.xml contains duplicate entries. Please configure the CommunicationInfo.xml properly and restart"));
                throw new IllegalArgumentException("CommunicationInfo Xml contains duplicate entries or more than one two way communication in Central server is not supported");
            }

            Element comm = (Element)commNode.item(0);
            NodeList mainNode = comm.getElementsByTagName("MainProps");
            NodeList userNode = comm.getElementsByTagName("UserProps");

            
            // Only the first MainProps element is used. If there is none, item(0) is null, and the
            // NullPointerException from getAttributes is caught below.
            Node mainElement = mainNode.item(0);
            NamedNodeMap mainMap = mainElement.getAttributes();
            int size = mainMap.getLength();
            // Each attribute becomes one entry mapping its name to its raw value; unlike user
            // properties, these are not trimmed.
            for(int i = 0; i < size; i++) {
                Node prop = mainMap.item(i);
                communicationProps.put(prop.getNodeName(), prop.getNodeValue());
            }
            
            // Runs after MainProps is filled, so a missing UserProps leaves communicationProps
            // populated and userProps empty. getElementsByTagName matches Property elements at any
            // depth, not only direct children.
            Element userElement = (Element)userNode.item(0);
            NodeList childProperties = userElement.getElementsByTagName("Property");
            size = childProperties.getLength();
            for(int i = 0; i < size; i++) {
                Element prop = (Element)childProperties.item(i);
                String key = prop.getAttribute("Name");
                String value = prop.getAttribute("Value");
                // getAttribute returns an empty string for a missing Name or Value, so such a
                // Property still adds an entry. A repeated Name keeps the last value.
                userProps.put(key.trim(), value.trim());
            }
        }
        catch(Exception excp){
            SystemUtil.cout.println("");
            SystemUtil.cout.println(NmsUtil.GetString("Please configure the CommunicationInfo.xml properly and restart"));
            DistributedLogManager.DISTERR.fail("Cannot load CommunicationConf ",excp);
        }
    }
    
    /**
     * Looks up the key in MainProps only; returns null when the key is absent or when an exception
     * is caught.
     */
    public synchronized String getMainProperty(String key){
      String value = null;
    try {
            if(communicationProps == null) {
               loadFile();
            }
            value = (String)communicationProps.get(key);
        }
        catch(Exception e){
            SystemUtil.cout.println("");
            SystemUtil.cout.println(NmsUtil.GetString("Please configure the CommunicationInfo.xml properly and restart"));
            DistributedLogManager.DISTERR.fail("Error in loading file and the error is :"+e.getMessage(),null);
        }
        return value;
    }
    
    /**
     * Looks up the key in UserProps only; returns null when the key is absent or when an exception
     * is caught.
     */
    public synchronized String getUserProperty(String key){
      String value = null;
    try {
            if(userProps == null) {
               loadFile();
            }
            value = (String)userProps.get(key);
        }
        catch(Exception e){
            SystemUtil.cout.println("");
            SystemUtil.cout.println(NmsUtil.GetString("Please configure the CommunicationInfo.xml properly and restart"));
            DistributedLogManager.DISTERR.fail("Error in loading file and the error is :"+e.getMessage(),null);
        }
        return value;
    }
    
    /**
     * Checks MainProps first and falls back to UserProps only when the key is absent there, which
     * is the reverse of the precedence in getCommunicationProps. Example: with port=80 in
     * MainProps and port=90 as a user property, this returns 80 while the merged set holds 90.
     */
    public synchronized String getCommunicationProperty(String key) {
      String value = null;
    try {
            if(userProps == null || communicationProps == null) {
               loadFile();
            }
            value = (String)communicationProps.get(key);
            if(value == null) {
                value = (String)userProps.get(key);
            }
        }
        catch(Exception e){
            SystemUtil.cout.println("");
            SystemUtil.cout.println(NmsUtil.GetString("Please configure the CommunicationInfo.xml properly and restart"));
            DistributedLogManager.DISTERR.fail("Error in loading file and the error is :"+e.getMessage(),null);
        }
        return value;
    }
    
    /**
     * Parses the file from disk again instead of using the cached sets, so the rewrite keeps every
     * other attribute and element already in the file. Returns false on any parse, validation or
     * write failure. Returns true otherwise, including when no InitImpl attribute exists; in that
     * case the file is rewritten with unchanged content.
     */
    public boolean editInitImpl(String implName){
        try {
            File file=null;
            Element root=null;

            file = new File(fileName);
            root = XmlParseUtil.getXmlDocument(file, true);

            NodeList commNode = root.getElementsByTagName("Communication");
            if(commNode.getLength() == 0) {
                SystemUtil.cout.println("");
                SystemUtil.cout.println(NmsUtil.GetString("CommunicationInfo.xml contains no entries. Please configure the CommunicationInfo.xml properly and restart"));
                throw new IllegalArgumentException("CommunicationInfo Xml contains no entries");
            }
            if(commNode.getLength() > 1) {
                SystemUtil.cout.println("");
                SystemUtil.cout.println(NmsUtil.GetString("CommunicationInfo.xml contains duplicate entries. Please configure the CommunicationInfo.xml properly and restart"));
                throw new IllegalArgumentException("CommunicationInfo Xml contains duplicate entries or more than one two way communication in Central server is not supported");
            }

            Element comm = (Element)commNode.item(0);
            NodeList mainNode = comm.getElementsByTagName("MainProps");
            
            Node mainElement = mainNode.item(0);
            NamedNodeMap mainMap = mainElement.getAttributes();
            int size = mainMap.getLength();
            String nodeName;
            // Only an existing InitImpl attribute on the first MainProps element is changed; no
            // attribute is added when it is missing.
            for(int i = 0; i < size; i++) {
                Node prop = mainMap.item(i);
                nodeName = prop.getNodeName();
                if(nodeName.equals("InitImpl")){
                    prop.setNodeValue(implName);
                }
            }
            // Serializes the whole DOM back over the same file, indented, with a DOCTYPE system id
            // of CommunicationInfo.dtd and UTF-8 encoding.
            try {
                TransformerFactory fac = TransformerFactory.newInstance();
                Transformer trans = fac.newTransformer();
                trans.setOutputProperty(OutputKeys.INDENT, "yes");
                trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "CommunicationInfo.dtd");
                trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

                DOMSource domSource = new DOMSource(root);
                StreamResult result = new StreamResult(new File(fileName));
                trans.transform(domSource, result);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        catch(Exception e){
           e.printStackTrace();
           return false;
        }
        finally{
           // Runs after success and failure alike, so the cached sets are rebuilt from the file on
           // disk after every attempt.
           loadFile();
        }
        return true;
    }
}
