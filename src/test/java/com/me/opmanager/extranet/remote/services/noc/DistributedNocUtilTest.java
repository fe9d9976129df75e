package com.me.opmanager.extranet.remote.services.noc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.opmanager.TestHomes;
import com.me.opmanager.extranet.remote.communication.di.noc.RegionalShutdownHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeStatusHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/**
 * J22: Central's probe status cache follows a probe's shutdown notice (9), Central's status polls and the probe's status (16),
 * also when it is loaded again, and pushes the up/down counts.
 */
public class DistributedNocUtilTest {

    /** The probe's data of this type, as a batch from the probe, dispatched by Central to the listener of the type. */
    private static void receive(String probe, int type, Properties attributes) throws Exception {
        // The attributes become one Status element, wrapped as a single data object.
        DataObject d = DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(attributes, "Status")));
        d.setNotificationType(type);
        d.setRegionID(probe);
        Vector<DataObject> items = new Vector<>();
        items.add(d);
        DataObject batch = DataObjectUtil.getDataObject(items);
        batch.setDataPriority(1);
        // The region is set on the batch as well as on its item.
        batch.setRegionID(probe);
        SPPNOCHandler.getInstance().publish(batch, probe);
    }

    /** Waits until the counts are the last push recorded in logs/pns.txt. */
    private static void waitForPush(File pns, String counts) throws Exception {
        // Only the last line counts, so an earlier push with the same counts can't end the wait.
        TestHomes.await("the last push", "ALL\t{\"opm_ShowEnterpriseStatus\":" + counts + "}", () -> {
            List<String> pushed = pns.exists() ? Files.readAllLines(pns.toPath()) : Collections.<String>emptyList();
            // Null while the file is missing or empty keeps the wait polling.
            return pushed.isEmpty() ? null : pushed.get(pushed.size() - 1);
        });
    }

    /** Waits until st1 is up (or down) when the cache is loaded again, as a new probe's session loads it: the status stored. */
    private static void awaitReloaded(DistributedNocUtil util, boolean up) throws Exception {
        TestHomes.await("st1 up after a reload", up, () -> {
            // Reloading on every try shows the stored status, not only the one held in memory.
            util.updateProbeCache();
            return util.isProbeUp("st1");
        });
    }

    /** Makes Central's status poll of st1 due now (when asked) and waits until a poll started since then has ended. */
    private static void awaitStatusPoll(boolean ask) throws Exception {
        // With ask false, since is 0 and any poll that has ended counts.
        long since = ask ? System.currentTimeMillis() : 0;
        if (ask) {
            // TIMEVAL 0 makes the next poll due at once.
            TestHomes.sql("UPDATE PolledData SET TIMEVAL = 0 WHERE AGENT = 'st1'");
        }
        CentralProbesTest.waitFor("SELECT 1 FROM PolledData p JOIN StatsData s ON s.POLLID = p.ID AND s.TTIME >= " + since
                + " WHERE p.AGENT = 'st1' AND p.TIMEVAL > s.TTIME"); // the next time is written last
    }

    @Test
    public void statusCacheFollowsTheProbeDownAndUp() throws Exception {
        File home = TestHomes.home("DistributedNocUtilTest", TestHomes.CENTRAL);
        DistributedNocUtil util = DistributedNocUtil.getInstance();
        RegionalShutdownHandler.getInstance();
        ProbeStatusHandler.getInstance();
        CentralProbesTest.register("st1", "Cust1", false, System.currentTimeMillis());
        CentralProbesTest.waitFor("SELECT 1 FROM EEUpgradeDetails WHERE PROBENAME = 'st1'");
        File pns = new File(home, "logs/pns.txt");
        // The first poll must have ended before the shutdown notice.
        awaitStatusPoll(false);

        receive("st1", 9, new Properties());
        waitForPush(pns, "{\"Down\":\"1\",\"Up\":\"0\"}");
        assertFalse(util.isProbeUp("st1"));
        // After the shutdown notice the probe stays down through a reload and a poll, until its
        // polls come back.
        awaitReloaded(util, false);
        awaitStatusPoll(true);
        awaitReloaded(util, false);
        util.setUpdateTime("st1", System.currentTimeMillis()); // its polls come back
        awaitStatusPoll(true);
        awaitReloaded(util, true);

        Properties up = new Properties();
        up.setProperty("status", "5");
        up.setProperty("state", "ACTIVE");
        receive("st1", 16, up);
        waitForPush(pns, "{\"Down\":\"0\",\"Up\":\"1\"}");
        assertTrue(util.isProbeUp("st1"));
        awaitReloaded(util, true);
        // Counts come back as text.
        assertEquals("1", util.getProbeCount().getProperty("Up"));
        assertFalse("an unknown probe is not up", util.isProbeUp("unknown"));
    }
}
