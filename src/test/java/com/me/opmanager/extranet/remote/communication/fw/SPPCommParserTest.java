/*
 * Checks that SPPCommParser reads the probe's transport class from the InitImpl attribute of
 * MainProps in conf/CommunicationInfo.xml, and that editInitImpl rewrites it in the file. Both
 * tests use the one shared parser on a probe home from TestHomes. Each ends with InitImpl set to
 * the HTTP class, so either test can run first.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** J10: the probe's transport (InitImpl) read from conf/CommunicationInfo.xml and switched by editInitImpl. */
public class SPPCommParserTest {

    /**
     * Compared only as strings; neither class is loaded here.
     */
    private static final String HTTP = "com.me.opmanager.extranet.remote.communication.http.probe.HTTPProbeCommInit";
    private static final String HTTPS = "com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit";
    private static File file;
    private static String shipped;

    @BeforeClass
    public static void setUp() throws Exception {
        file = new File(TestHomes.home("SPPCommParserTest", TestHomes.PROBE), "conf/CommunicationInfo.xml");
        // The shipped text is kept so the second test can put it back after writing broken files.
        shipped = Files.readString(file.toPath());
    }

    @Test
    public void readsAndSwitchesInitImplInTheFile() throws Exception {
        SPPCommParser parser = SPPCommParser.getInstance();
        assertEquals(HTTP, parser.getMainProperty("InitImpl"));

        // Success is checked through the parser and also by reading the first MainProps element
        // straight from the file.
        assertTrue(parser.editInitImpl(HTTPS));
        assertEquals(HTTPS, parser.getMainProperty("InitImpl"));
        Element main = (Element) XmlParseUtil.getXmlDocument(file).getElementsByTagName("MainProps").item(0);
        assertEquals(HTTPS, main.getAttribute("InitImpl"));

        // Switching back leaves the HTTP value the other test starts from.
        assertTrue(parser.editInitImpl(HTTP));
        assertEquals(HTTP, parser.getMainProperty("InitImpl"));
    }

    @Test
    public void emptyOrDuplicatedFileIsRefusedAndLeftAlone() throws Exception {
        SPPCommParser parser = SPPCommParser.getInstance();
        String comm = "<Communication><MainProps InitImpl=\"" + HTTP + "\"/><UserProps/></Communication>";
        try {
            // Two bad layouts are tried: no Communication element, then two of them. For each, the
            // edit must fail, the read must give null, and the file must still be exactly the text
            // written.
            for (String bad : new String[] {"<CommunicationInfo/>", "<CommunicationInfo>" + comm + comm + "</CommunicationInfo>"}) {
                Files.writeString(file.toPath(), bad);
                assertFalse(parser.editInitImpl(HTTPS));
                assertNull(parser.getMainProperty("InitImpl"));
                assertEquals(bad, Files.readString(file.toPath()));
            }
        } finally {
            // Restores the shipped file and sets InitImpl back to HTTP even when an assertion
            // above failed.
            Files.writeString(file.toPath(), shipped);
            parser.editInitImpl(HTTP);
        }
    }
}
