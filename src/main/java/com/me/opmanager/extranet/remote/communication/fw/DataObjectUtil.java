/*
 * Builds the DataObjects sent between Central and a probe, either by writing an element as XML
 * text without a declaration (data type 1) or by serializing an object to bytes (data type 0).
 * Both snapshot the data at call time, so later changes to the element or object never reach the
 * DataObject.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class DataObjectUtil {

    /**
     * DataObject of data type 1 holding a snapshot of the element (its XML text).
     */
    public static DataObject getDataObject(Element element) {
        // A null element still gives a data type 1 object; with no XML text its getElementData
        // returns null.
        if (element == null) {
            return new DataObject((String) null);
        }
        try {
            Transformer trans = TransformerFactory.newInstance().newTransformer();
            // Only the element's own markup is kept, which DataObject.getElementData parses back
            // into a new element.
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            trans.transform(new DOMSource(element), new StreamResult(writer));
            return new DataObject(writer.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot write the element " + element.getNodeName(), e);
        }
    }

    /**
     * DataObject of data type 0 holding the object serialized now.
     */
    public static DataObject getDataObject(Object object) throws NotSerializableException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (NotSerializableException e) {
            throw e;
        } catch (IOException e) {
            // Any other write failure is rethrown as NotSerializableException with the original as
            // cause, so callers catch only the declared type.
            NotSerializableException ex = new NotSerializableException(e.toString());
            ex.initCause(e);
            throw ex;
        }
        // The bytes are taken after the try block has closed the stream, which flushes everything
        // writeObject buffered.
        return new DataObject(bytes.toByteArray());
    }
}
