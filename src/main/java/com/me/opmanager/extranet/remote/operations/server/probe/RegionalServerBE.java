/*
 * Runs the probe's startup in a fixed order: it logs the banner, checks Central's connection
 * properties, registers the notification listeners, waits for the region to be registered and the
 * ID to be accepted, sets up the smart-update helper, sends the patch-version request and waits
 * for its answer, then tells Central the probe is up. The startup waits are written to a volatile
 * stopping flag that shutDown sets, so a shutdown during startup makes callMain return early. The
 * listeners vector is shared: callMain fills it and shutDown deregisters, stops and clears it. The
 * initialized flag decides whether shutDown sends Central a shutdown notice, so that notice only
 * follows an up status.
 */
package com.me.opmanager.extranet.remote.operations.server.probe;

import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunProcessInterface;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalMOUpdateListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.PatchVersionResponseListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPIDRequestListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.sum.RegionalSUMUtil;
import com.me.opmanager.itomee.fw.sum.pdm.probe.RegionalPPMDownloadListener;
import com.me.opmanager.itomee.ncm.common.NCMEEDeviceTemplateListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEStartupDownloadListener;

import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The probe's process class (the probe counterpart of CentralServerBE): checks the Central details, registers the
 * probe's listeners, registers the probe with Central (ID request) and asks for the patch-version check.
 * RegionalAlertFilter is not made here: the host loads it from EVENT_FILTERS.
 */
public class RegionalServerBE implements RunProcessInterface {

    /**
     * Becomes true only after the up status has been sent, and shutDown reads it to decide whether
     * Central gets a shutdown notice.
     */
    private volatile boolean initialized = false;
    /**
     * Both wait loops in callMain poll this flag, and nothing shown here clears it once shutDown
     * has set it.
     */
    private volatile boolean stopping = false;
    /**
     * Holds every listener that shutDown must deregister and stop, including the two NCM listeners
     * that callMain does not register for notification.
     */
    private final Vector<ModuleListener> listeners = new Vector<ModuleListener>();

    public void callMain(String[] argv) {
        DistributedLogManager.setModuleMessage("*********************\t\tLOGGING STARTED FOR PROBE SERVER\t\t**********************");
        DistributedLogManager.init();

        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        // If the check fails, startup ends with the list still empty, so a later shutDown skips
        // deregistration and the handler shutdown.
        if (!api.checkNOCProperties()) {
            return;
        }

        ModuleListener[] own = {new SPPIDRequestListener(), new PatchVersionResponseListener(),
            new RegionalPPMDownloadListener(), new RegionalTopoListener(), new RegionalMOUpdateListener()};
        for (ModuleListener l : own) {
            listeners.add(l);
            try {
                // A failed registration is only logged and the listener stays in the list, so
                // shutDown still deregisters and stops it.
                api.registerForNotification(l.getModuleID(), l);
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("RegionalServerBE : unable to register for notification " + l.getModuleID(), e);
            }
        }
        if (NCMEEUtil.getInstance().isValidInstallation()) {
            listeners.add(NCMEEStartupDownloadListener.getInstance());
            listeners.add(NCMEEDeviceTemplateListener.getInstance());
        }

        // a warm start has its ID before Central answers (Central sends none with "Build Mismatch", before an upgrade)
        if (NmsUtil.getProbeKey() == null) {
            // The key is the moID property stored for this probe's region ID.
            NmsUtil.setProbeKey(NmsWrapperUtil.getRegionIDProps(api.getRegionID()).getProperty("moID"));
        }
        // the first call sends the ID request; SPPIDRequestListener records Central's answer
        SPPRegionalSession.ID_REQUEST_OVER = false;
        // Polls once a second with no timeout; an interrupt ends callMain silently, without an
        // error log.
        while (!stopping && !api.isRegionRegistered()) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Registration alone does not prove acceptance, so the recorded ID status is checked too;
        // a refusal ends startup before any status is sent to Central.
        if (stopping || !SPPRegionalSession.ID_REQUEST_STATUS) {
            DistributedLogManager.DISTERR.fail("RegionalServerBE : the probe is not registered with the Central Server", null);
            return;
        }

        try {
            Properties p = new Properties();
            p.put("centralHost", api.getNOCServerName());
            p.put("centralPort", api.getNOCServerPort());
            p.put("centralProtocol", api.getNOCProtocol());
            p.put("probeName", api.getRegionID());
            // Properties is a Hashtable and rejects null values, so probeID is only added when a
            // key is known.
            if (NmsUtil.getProbeKey() != null) {
                p.put("probeID", NmsUtil.getProbeKey());
            }
            p.put("authKey", DistributedProbeUtil.getAuthKey());
            p.put("rootDir", PureUtils.rootDir);
            p.put("loggerName", "opmanager.ee.smartupdate");
            // A failure here is logged and startup still goes on to the patch-version step.
            RegionalSUMUtil.getInstance().init(p);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("RegionalServerBE : unable to initialise RegionalSUMUtil", e);
        }

        try {
            SPPRegionalHandler.getInstance().getSession(api.getNOCServerName(), api.getNOCServerPort()).validatePatchVersion();
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("RegionalServerBE : unable to send the patch version request", e);
            SPPRegionalSession.PRODUCT_VERSION_RESPONSE = true; // the poll starts: Central's session asks for the request again
        }
        // PatchVersionResponseListener decides whether the probe goes on before it tells Central it is up
        while (!stopping && !SPPRegionalSession.PRODUCT_VERSION_RESPONSE) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
        }
        // If the API is shutting down after the version exchange, startup ends before Central is
        // told the probe is up.
        if (stopping || api.isShuttingDown()) {
            return;
        }

        if (NCMEEUtil.getInstance().isValidInstallation()) {
            // the NCM module's data from Central (2601); populateDOFromCS returns once it is applied or failed
            Thread ncm = new Thread(() -> {
                if (NCMEEStartupDownloadListener.getInstance().populateDOFromCS()) {
                    DistributedLogManager.DISTOUT.log("RegionalServerBE : NCM startup data from Central applied", 1);
                } else {
                    DistributedLogManager.DISTERR.fail("RegionalServerBE : NCM startup data from Central not applied", null);
                }
            }, "NCMEEStartupDownload");
            // callMain does not wait for this thread, so the up status can reach Central before
            // the NCM data has been applied.
            ncm.setDaemon(true);
            ncm.start();
        }

        sendStatus(DataTransferID.PROBE_STATUS);
        initialized = true;
        DistributedLogManager.DISTOUT.log("RegionalServerBE : probe " + api.getRegionID() + " started", 1);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void shutDown() {
        DistributedLogManager.DISTOUT.log("RegionalServerBE : ShutDown called", 1);
        stopping = true;
        // An empty list means startup stopped at the properties check or shutDown already ran; in
        // that case the handler is not shut down.
        if (!listeners.isEmpty()) {
            if (initialized) {
                sendStatus(DataTransferID.REGIONAL_SHUTDOWN);
            }
            // The loop iterates over an array copy, so the vector can be cleared afterwards
            // without affecting the iteration.
            for (ModuleListener l : listeners.toArray(new ModuleListener[0])) {
                NOCServerCommAPI.getInstance().deRegister(l.getModuleID());
                l.shutDown();
            }
            listeners.clear();
            SPPRegionalHandler.getInstance().shutDown();
        }
        initialized = false;
    }

    /** Tells Central this probe is up (PROBE_STATUS, status 5) or shutting down (REGIONAL_SHUTDOWN), at once. */
    private void sendStatus(int type) {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("Root");
        Element el = doc.createElement("Element");
        // Any type other than PROBE_STATUS gets status "1", so REGIONAL_SHUTDOWN sends "1" and
        // PROBE_STATUS sends "5".
        el.setAttribute("status", type == DataTransferID.PROBE_STATUS ? "5" : "1");
        el.setAttribute("serverMode", FailOverUtil.getServerMode());
        root.appendChild(el);
        doc.appendChild(root);
        // Only the root element is wrapped into the data object, which is sent with the given type
        // as its notification type.
        NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(root), type, 0);
    }
}
