/*
 * Keeps the protocol value in the SmartUpdateManager.xml file under the server's conf directory in
 * line with a requested protocol. UpdateProtocol loads that file through getXmlDocument, walks
 * down to one Properties element, rewrites its Value attribute when it differs, and only then
 * serializes the whole tree back to the same file. Every failure, whether in parsing, navigation
 * or writing, is logged through the distributed error logger rather than passed to the caller.
 */
package com.me.opmanager.extranet.utils.common;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SmartUpdateManager {

    private static SmartUpdateManager smartUpdate = null;
    /**
     * Absolute path built once when the class loads, from the server root directory plus conf;
     * both reading and writing use this same path.
     */
    private static String fileToUpdate = PureUtils.rootDir + File.separator + "conf" + File.separator + "SmartUpdateManager.xml";

    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards; the update methods are static and do not depend on it.
     */
    public static SmartUpdateManager getInstance() {
        if (smartUpdate == null) {
            smartUpdate = new SmartUpdateManager();
        }
        return smartUpdate;
    }

    private static void SmartUpdateManager() {

    }

    /**
     * Set to true only when the stored Value differs from the requested protocol, so an unchanged
     * file is never rewritten.
     */
    public static void UpdateProtocol(String protocol) {

        boolean updateProtocol = false;
        try {
            File sumFile = new File(fileToUpdate);
            Element root = getXmlDocument(sumFile, true);
            NodeList commNode = root.getElementsByTagName("UpdateManagerClient");
            // Only the first UpdateManagerClient and the first Transport below it are considered;
            // if either is absent, item(0) yields null and the resulting exception is caught and
            // logged below.
            Element updNode = (Element) commNode.item(0);
            NodeList transport = updNode.getElementsByTagName("Transport");
            Element tranNode = (Element) transport.item(0);
            NodeList props = tranNode.getElementsByTagName("Properties");
            // Takes the third Properties element by index, 0-based; with fewer than three, proNode
            // is null and the update fails into the outer catch.
            Node proNode = props.item(2);
            NamedNodeMap proMap = proNode.getAttributes();
            int size = proMap.getLength();
            for(int i=0; i<size; i++) {
                Node attribute = proMap.item(i);
                String nodeName = attribute.getNodeName();
                // Matching is case-sensitive on the attribute name, so an attribute spelled
                // differently from "Value" is left untouched.
                if(nodeName.equals("Value")){
                    String curProtocol = attribute.getNodeValue();
                    if(!protocol.equals(curProtocol)) {
                        attribute.setNodeValue(protocol);
                        updateProtocol = true;
                    }
                }
            }

            if(updateProtocol){
                TransformerFactory fac = TransformerFactory.newInstance();
                Transformer trans = null;
                try {
                    trans = fac.newTransformer();
                    trans.setOutputProperty(OutputKeys.INDENT, "yes");
                    // The written file gets an indented layout, a DOCTYPE pointing at
                    // SmartUpdateManager.dtd and ISO-8859-1 encoding, overwriting the original
                    // contents in place.
                    trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "SmartUpdateManager.dtd");
                    trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                    DOMSource domSource = new DOMSource(root);
                    StreamResult result = new StreamResult(new File(fileToUpdate));
                    trans.transform(domSource, result);
                    DistributedLogManager.DISTOUT.log("Protocol in SmartUpdateManager Updated Successfully",3);
                } catch (Exception ex) {
                    DistributedLogManager.DISTERR.fail("Unable to Update Protocol in SmartUpdateManager.xml ", ex);
                }
            }
        } catch (Exception ex) {
            DistributedLogManager.DISTERR.fail("Unable to Update Protocol in SmartUpdateManager.xml", ex);
        }
    }

    /**
     * Parses the file with the builder from XmlUtil.getSafeDocumentBuilder, normalizes the root so
     * adjacent text nodes are merged, and returns that root element.
     */
    public static Element getXmlDocument(File file, boolean validating) throws Exception {
        Element root = null;
        try {
            DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
            Document doc = builder.parse(file);
            root = doc.getDocumentElement();
            root.normalize();
            return root;
        } catch (Exception e) {
            e.printStackTrace();
            // The caught exception's stack trace is printed first, then a new Exception carrying
            // only its message is thrown to the caller.
            throw new Exception(e.getMessage());
        }
    }
}
