/*
 * Tests the startup download Central builds for a probe with StartUpDownloadHandler.constructDO.
 * The class setup seeds ConfFile, UVHValues and the interface tables with some rows meant to be
 * carried and some not. The first test checks that only the matching rows appear. The second hides
 * conf/download-do.conf and expects an error element instead of data.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** J09: the startup download Central hands a probe, built from conf/download-do.conf and the tables it names. */
public class StartUpDownloadHandlerTest {

    private static File home;

    @BeforeClass
    public static void setUp() throws Exception {
        home = TestHomes.home("StartUpDownloadHandlerTest", TestHomes.CENTRAL);
        // Seeds two ConfFile and two UVHValues rows, plus interface IDs 5 and 274 with a monitor
        // value only for 5. The assertions expect one row of each: the file 1 entries tied to
        // SystemSettings but not file 2, and template 5 but not 274.
        TestHomes.sql("INSERT INTO ConfFile (FILEID, URL) VALUES (1, 'conf/OpManager/do/WMIData.xml'), (2, 'conf/OpManager/do/Other.xml')",
                "INSERT INTO UVHValues (TABLE_NAME, FILEID) VALUES ('SystemSettings', 1), ('ConfFile', 2)",
                "INSERT INTO InterfaceIDMapper (ID) VALUES (5), (274)",
                "INSERT INTO InterfaceDefinitionTemplate (TYPEID) VALUES (5), (274)",
                "INSERT INTO IntfMonitorValues (ID) VALUES (5)");
    }

    @Test
    public void constructDOCarriesTheConfiguredTablesAndTemplates() throws Exception {
        DataObject reply = StartUpDownloadHandler.getInstance().constructDO();
        // Type 0 is checked before the cast. Here the payload is a persistence DataObject, while
        // the missing-file case gives type 1 with an XML element.
        assertEquals(0, reply.getDataType());
        com.adventnet.persistence.DataObject data = (com.adventnet.persistence.DataObject) reply.getObjectData();
        assertEquals(1, data.size("SystemSettings"));
        assertEquals("DISTRIBUTED_CONSOLE", data.getFirstValue("SystemSettings", "PROPNAME"));
        assertEquals("SystemSettings", data.getFirstValue("UVHValues", "TABLE_NAME"));
        assertEquals(1, data.size("UVHValues"));
        assertEquals("conf/OpManager/do/WMIData.xml", data.getFirstValue("ConfFile", "URL"));
        assertEquals(1, data.size("ConfFile"));
        // TYPEID comes back as a long, so it is compared with 5L; a plain 5 would not be equal.
        assertEquals(5L, data.getFirstValue("InterfaceDefinitionTemplate", "TYPEID"));
        assertEquals(1, data.size("InterfaceDefinitionTemplate"));
        assertEquals(1, data.size("IntfMonitorValues"));
    }

    @Test
    public void missingDownloadConfGivesTheErrorObject() throws Exception {
        File conf = new File(home, "conf/download-do.conf");
        File aside = new File(home, "download-do.conf.aside");
        // Fails at once if the file cannot be moved, before anything has changed. The finally
        // block moves it back even when an assertion fails.
        assertTrue(conf.renameTo(aside));
        try {
            // A fresh instance from TestHomes.newInstance is used for the missing-file case
            // instead of the shared getInstance one.
            DataObject reply = TestHomes.newInstance(StartUpDownloadHandler.class).constructDO();
            assertEquals(1, reply.getDataType());
            Element error = reply.getElementData();
            assertEquals("Error", error.getTagName());
            assertTrue(error.getAttribute("Error").contains("download-do.conf file is not present"));
        } finally {
            aside.renameTo(conf);
        }
    }
}
