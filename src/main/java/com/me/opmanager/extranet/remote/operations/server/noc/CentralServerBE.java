/*
 * Starts and stops the central server's back end for distributed monitoring. The constructor
 * stores itself in a static field and runs callMain, which sets up distributed logging and then
 * creates a fixed sequence of singleton listeners and handlers. It then registers the regional
 * communication API under "SPPCommAPI" and sets the shared initialized flags. shutDown stops probe
 * status handling, the status poller and the communication API, then clears the same flags. A
 * private license check can request a server shutdown when the distributed module is absent.
 */
package com.me.opmanager.extranet.remote.operations.server.noc;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.admin.ShutDownAPIImpl;
import com.adventnet.nms.commonbe.GenericBEAPI;
import com.adventnet.nms.commonbe.GenericBEAPIImpl;
import com.adventnet.nms.poll.ProbeStatusPoller;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.tools.prevalent.Wield;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.di.noc.NocEventListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocLicenseListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocPollListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocPollUnitObserver;
import com.me.opmanager.extranet.remote.communication.di.noc.NocSNMPDataHandler;
import com.me.opmanager.extranet.remote.communication.di.noc.NocTopoListener;
import com.me.opmanager.extranet.remote.communication.di.noc.RegionalShutdownHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.NocIDRequestListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeStatusHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.RMEServerUtil;
import com.me.opmanager.itomee.fw.sum.pdm.central.CentralPPMDownloadManager;
import com.me.opmanager.itomee.ncm.common.NCMEEDeviceTemplateListener;
import com.me.opmanager.itomee.ncm.common.NCMEEFirmwareVulnerabilityListener;
import com.me.opmanager.itomee.ncm.common.NCMEEIntegrationsListener;
import com.me.opmanager.itomee.ncm.common.NCMEESettingsListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEDeviceDetailsListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEProbeStatusListener;
import com.me.opmanager.itomee.ncm.probe.NCMEEReportsListener;
import com.me.opmanager.itomee.oputils.probe.OpUtilsIPAMListener;
import com.me.opmanager.itomee.oputils.probe.OpUtilsSPMListener;

public class CentralServerBE implements RunProcessInterface
{

/**
 * All startup work runs inside construction, and the static field is assigned first, so it holds
 * this instance even if callMain throws partway through.
 */
public CentralServerBE()
{
    CentralServerBE.centralServerBE = this;
    callMain(null);

}
    /**
     * Static and so shared by every instance; it is set at the end of callMain, reset at the end
     * of shutDown, and read by isInitialized.
     */
    private static boolean initialized = false;
    public static CentralServerBE centralServerBE;
public void callMain(String argv[])
{

    DistributedLogManager.setModuleMessage( "*********************\t\tLOGGING STARTED FOR CENTRAL SERVER\t\t**********************");
    // Logging is set up before any listener is created, so the steps that follow run after it is
    // in place.
    DistributedLogManager.init();

    NocTopoListener.getInstance();
    // The event buffer is always initialized, then reset when the network share is reported
    // disconnected.
    NocEventListener.getInstance().initBuffer();
    if(FileHandler.isNetworkShareDisconnected()){
    	NocEventListener.getInstance().resetBuffer();
    }
    NocPollListener.getInstance();
    NocPollUnitObserver.getInstance();
    //NocPollUnitObserver should be initialized after initialisation of NocPollListener instance
    RegionalShutdownHandler.getInstance();
    NocSNMPDataHandler.getInstance();
    ProbeStatusHandler.getInstance();
    NocIDRequestListener.getInstance();

    NetWatchUtil.setAppendDomainName(true);
    NOCMonitorsDataHandler.getInstance();

    NocLicenseListener.getInstance();

    ProbeAuthenticationHandler.getInstance();

    CentralPPMDownloadManager.getInstance();
	OpUtilsSPMListener.getInstance();
	OpUtilsIPAMListener.getInstance();
    // All seven NCM listeners are created only for a valid installation; otherwise none of them
    // is.
    if( NCMEEUtil.getInstance().isValidInstallation() ) {
    	NCMEEDeviceDetailsListener.getInstance();
    	NCMEESettingsListener.getInstance();
    	NCMEEDeviceTemplateListener.getInstance();
    	NCMEEProbeStatusListener.getInstance();
    	NCMEEReportsListener.getInstance();
    	NCMEEFirmwareVulnerabilityListener.getInstance();
    	NCMEEIntegrationsListener.getInstance();
    }

    // If getting or casting the communication instance throws, the trace is printed and startup
    // goes on without registering "SPPCommAPI", still ending with the initialized flags set.
    try
    {
    	SPPRegionalCommBE commApi = (SPPRegionalCommBE) SPPRegionalCommBE.getInstance();
    	NmsUtil.setAPI("SPPCommAPI", commApi);
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }

    // The flags are set only after every earlier step has returned, so isInitialized reports true
    // only after callMain ran through without an uncaught exception.
    initialized = true;
    WatchUtil.setDNSEnabled(false);
        NmsWrapperUtil.setIsServerInitialized(true);
        NmsWrapperUtil.setDistributed(true);
        RMEServerUtil.setIsModuleInitialized("EXTRANET", true);
}

	/**
     *For CS initialization
     */
	@Override
	public boolean isInitialized()
    {
        // Reads the shared static flag, not per-instance state.
        return initialized;
    }

    /**
     * Stops the probe status handler's processing thread before the poller and the communication
     * API, and clears the initialized flags only after those steps.
     */
    public void shutDown()
    {
    	
    	DistributedLogManager.DISTOUT.log("CentralServerBE : ShutDown called",
                1);
        //Stopping ProbeStatusHandler processing thread
        ProbeStatusHandler.getInstance().shutDown();

        ProbeStatusPoller.getInstance().shutDown();

        //Stop SPPCommAPI
        try
        {
        	// Any failure here is swallowed, so the flags below are still cleared.
        	SPPRegionalCommBE.getInstance().shutDown();
        }
        catch (Exception e)
        {
        	
        }

	// Turn off initialized status at the last of the shutdown process
	try {	            
		CentralServerBE.initialized = false;
		NmsWrapperUtil.setIsServerInitialized(false);
		NmsWrapperUtil.setDistributed(false);
		RMEServerUtil.setIsModuleInitialized("EXTRANET", false);
	} catch(Exception ex){
	    ex.printStackTrace();
	}
    }

    /**
     * Returns true when the "DistributedMonitoring" module is licensed; otherwise it logs, waits
     * for the back end, prints a notice, requests a server shutdown and returns false.
     */
    private boolean checkDistributedLicense() {
        boolean isDMModuleExist = true;
        Wield licenseHook = Wield.getInstance();
        isDMModuleExist = licenseHook.isModulePresent("DistributedMonitoring");
        if (!isDMModuleExist) {
            com.adventnet.nms.util.NmsLogMgr.MISCERR.log("This licensed copy of AdventNet WebNMS does not support 'DistributedMonitoring'. Please contact AdventNet for obtaining the key to enable 'DistributedMonitoring' functionality.", 1);
            // Marks the server initialized before waiting for connection readiness, even though
            // the module is missing.
            CentralServerBE.initialized = true;
            GenericBEAPI genBEAPI = GenericBEAPIImpl.getInstance();
            try {
                // Polls once a second with no time limit, and an interruption only triggers the
                // next poll; if the readiness check throws, the wait ends and an error is logged.
                while (!genBEAPI.isReadyForConnection()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
            catch (Exception e) {
                com.adventnet.nms.util.NmsLogMgr.MISCERR.log("Exception while checking module initialization. This may lead to improper shutdown of the Central Server", 1);
            }
            SystemUtil.cout.println("");
            SystemUtil.cout.println("This licensed copy of AdventNet WebNMS does not support 'DistributedMonitoring'. Please contact AdventNet for obtaining the key to enable 'DistributedMonitoring' functionality.");
            try {
                ShutDownAPIImpl api = ShutDownAPIImpl.getInstance();
                 api.shutDownNMSServer(true);
            }
            catch (Exception e) {
                com.adventnet.nms.util.NmsLogMgr.MISCERR.log("Exception while shutting down the central server. This may lead to unclean shutdown of the Central Server", 1);
                // If the shutdown request throws, the process exits at once with status 0.
                System.exit(0);
            }
            return false;
        }
        return true;
    }



}
