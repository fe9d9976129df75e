package com.me.opmanager.extranet.remote.communication.fw.noc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.me.opmanager.TestHomes;

import org.junit.BeforeClass;
import org.junit.Test;

/** J04: installation key and probe keys in EEPIKDetails, validated, kept over a restart, deleted with the probe. */
public class ProbeAuthenticationHandlerTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestHomes.home("ProbeAuthenticationHandlerTest", TestHomes.CENTRAL);
        // MOID equals PROBEID for each probe, so the numeric checks (101L, 102L, 103L) refer to
        // probe1 to probe3.
        TestHomes.sql("INSERT INTO ManagedObject (NAME, TYPE, MOID, PROBEID) VALUES "
                + "('probe1', 'Region', 101, 101), ('probe2', 'Region', 102, 102), ('probe3', 'Region', 103, 103)");
    }

    @Test
    public void issuedKeysAreAcceptedAlsoAfterARestart() throws Exception {
        ProbeAuthenticationHandler auth = ProbeAuthenticationHandler.getInstance();
        String installationKey = auth.getInstallationKey();
        // The installation key is 32 uppercase hex characters.
        assertTrue(installationKey.matches("[0-9A-F]{32}"));
        // The result is ignored; this only shows that a probe with no MO does not break key
        // generation.
        auth.generateProbeAuthKey("unregistered", false); // a probe whose MO is not there (yet)
        String key = auth.generateProbeAuthKey("probe1", false);
        assertNotEquals(installationKey, key);
        // A second request for the same probe gives null instead of a new key.
        assertNull("a key is issued once", auth.generateProbeAuthKey("probe1", false));

        // A fresh instance reloads from the stored keys, as after a restart; both instances must
        // agree.
        ProbeAuthenticationHandler restarted = TestHomes.newInstance(ProbeAuthenticationHandler.class);
        for (ProbeAuthenticationHandler h : new ProbeAuthenticationHandler[] {auth, restarted}) {
            assertEquals(installationKey, h.getInstallationKey());
            assertEquals(key, h.getAuthKeyForRegion("probe1"));
            // The name overload returns a Boolean, the numeric-ID overload a boolean.
            assertEquals(Boolean.TRUE, h.validateAuthKey("probe1", key));
            assertTrue(h.validateAuthKey(101L, key));
            // An unknown name is accepted with the installation key, as a new probe registering.
            assertEquals("a new probe with the installation key", Boolean.TRUE, h.validateAuthKey("newProbe", installationKey));
        }
    }

    @Test
    public void wrongAndUnknownKeysAreRefused() throws Exception {
        ProbeAuthenticationHandler auth = ProbeAuthenticationHandler.getInstance();
        auth.generateProbeAuthKey("probe2", false);
        // A known probe with a wrong key gives null, whereas an unknown name gives FALSE.
        assertNull(auth.validateAuthKey("probe2", "0123456789ABCDEF0123456789ABCDEF"));
        assertNull("a known probe must use its own key", auth.validateAuthKey("probe2", auth.getInstallationKey()));
        assertFalse(auth.validateAuthKey(102L, "0123456789ABCDEF0123456789ABCDEF"));
        assertEquals(Boolean.FALSE, auth.validateAuthKey("unknown", "0123456789ABCDEF0123456789ABCDEF"));
        // A null key for an unknown name gives FALSE.
        assertEquals(Boolean.FALSE, auth.validateAuthKey("unknown", null));
    }

    @Test
    public void keyIsDeletedWithTheProbe() throws Exception {
        ProbeAuthenticationHandler auth = ProbeAuthenticationHandler.getInstance();
        String key = auth.generateProbeAuthKey("probe3", false);
        auth.deleteRegion("probe3");
        assertFalse(auth.isRegionExists("probe3"));
        assertEquals(Boolean.FALSE, auth.validateAuthKey("probe3", key));
        assertFalse(auth.validateAuthKey(103L, key));
        // The delete is persisted: a fresh instance also no longer sees probe3.
        assertFalse(TestHomes.newInstance(ProbeAuthenticationHandler.class).isRegionExists("probe3"));
    }
}
