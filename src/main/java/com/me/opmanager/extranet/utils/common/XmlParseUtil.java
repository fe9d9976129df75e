package com.me.opmanager.extranet.utils.common;

import com.adventnet.me.opmanager.server.util.XmlUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlParseUtil {

    public static Element getXmlDocument(File file) throws Exception {
        return getXmlDocument(file, false);
    }

    /**
     * Parses the file and returns its normalised document element (the flag is not used).
     */
    public static Element getXmlDocument(File file, boolean validating) throws Exception {
        Element root = XmlUtil.getSafeDocumentBuilder().parse(file).getDocumentElement();
        root.normalize();
        return root;
    }

    /**
     * Returns the first child element of the element (text nodes are skipped), null if none.
     */
    public static Element getFirstChild(Element element) {
        if (element == null) {
            return null;
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    public static Document createNewDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create an XML document", e);
        }
    }

    /**
     * Returns a new element of a new document, with one attribute per property.
     */
    public static Element createNodeFromProperties(Properties props, String tagName) {
        Element element = createNewDocument().createElement(tagName);
        Iterator it = props.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            element.setAttribute(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        return element;
    }

    /**
     * Makes the element the document element of a document and returns it
     * (a copy in a new document when it already has a parent or its document another root).
     */
    public static Element createDocElement(Element element) {
        Document doc = element.getOwnerDocument();
        Element root = doc.getDocumentElement();
        if (root == element) {
            return element;
        }
        if (root != null || element.getParentNode() != null) {
            doc = createNewDocument();
            element = (Element) doc.importNode(element, true);
        }
        doc.appendChild(element);
        return element;
    }

    /**
     * All attributes of the element as name to value.
     */
    public static Properties getProperties(Element element) {
        Properties props = new Properties();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            props.setProperty(attribute.getNodeName(), attribute.getNodeValue());
        }
        return props;
    }

    public static Properties loadAttributes(Element element) {
        return getProperties(element);
    }

    /**
     * Writes the node (a document or an element) to the file, indented, with the encoding and DOCTYPE SYSTEM given.
     */
    public static void saveDocument(Node node, File file, String encoding, String dtdName) throws Exception {
        Transformer trans = TransformerFactory.newInstance().newTransformer();
        trans.setOutputProperty(OutputKeys.INDENT, "yes");
        if (dtdName != null) {
            trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdName);
        }
        trans.setOutputProperty(OutputKeys.ENCODING, encoding);
        trans.transform(new DOMSource(node), new StreamResult(file));
    }
}
