/*
 * Checks that SmartUpdateManager.UpdateProtocol changes only the transport value of the probe
 * home's conf/SmartUpdateManager.xml. After the call, the file is parsed again and its Properties
 * elements must read host, port and the new protocol in document order.
 */
package com.me.opmanager.extranet.utils.common;

import static org.junit.Assert.assertEquals;

import com.me.opmanager.TestHomes;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** J25: UpdateProtocol rewrites the transport protocol (third Properties Value) of conf/SmartUpdateManager.xml. */
public class SmartUpdateManagerTest {

    @Test
    public void updateProtocolRewritesTheTransport() throws Exception {
        File file = new File(TestHomes.home("SmartUpdateManagerTest", TestHomes.PROBE), "conf/SmartUpdateManager.xml");
        SmartUpdateManager.UpdateProtocol("https");
        NodeList props = XmlParseUtil.getXmlDocument(file).getElementsByTagName("Properties");
        // The count guards the positional reads below: item(2) holds the protocol only while
        // exactly three Properties elements exist.
        assertEquals(3, props.getLength());
        assertEquals("localhost", ((Element) props.item(0)).getAttribute("Value"));
        assertEquals("8060", ((Element) props.item(1)).getAttribute("Value"));
        assertEquals("https", ((Element) props.item(2)).getAttribute("Value"));
    }
}
