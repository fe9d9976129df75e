/*
 * Handles the central server's reply to the probe's patch version request. setRequest reads the
 * attributes of the first child element, compares the central and probe build numbers, and takes
 * exactly one action. It may resend the request, record both numbers and shut down when the probe
 * is newer, start an upgrade, shut down on an UNKNOWN reply, or accept the connection after
 * checking the builds and databases. An upgrade first tries a matching PPM. Otherwise it runs the
 * sum_check script when started as a service, or the SUM client when not. Paths that finish
 * normally set SPPRegionalSession.PRODUCT_VERSION_RESPONSE to true.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.sum.client.SUMClient;
import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.common.util.SUMUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.ProxyServerAuthenticator;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.sum.RegionalSUMUtil;
import com.me.opmanager.itomee.fw.sum.SmartUpdateLogger;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Element;

public class PatchVersionResponseListener implements ModuleListener,DataTransferID{

	  /**
	   * Taken from DataTransferID and returned by getModuleID, so the framework can route replies
	   * for this module here.
	   */
	  public static final int ModuleID = PATCH_VERSION;
	  
	
	@Override
	public void setRequest(DataObject dataObject) {
		// A data type of 0 returns at once, without setting the response flag.
		if ( dataObject.getDataType() == 0) {
			return ;
        }
		Element root = dataObject.getElementData();
		// Only the first child of the root is read, and every attribute below comes from it.
		Element elt = XmlParseUtil.getFirstChild(root);
        
		String response = elt.getAttribute("response");
        String message = elt.getAttribute("message");
        String centralBuildNumber = elt.getAttribute("buildNumber");
        String probeBuildNumber = NmsWrapperUtil.getBuildNumber();
        String centralDBName = elt.getAttribute("centralDBName");
        
        // Parsing happens before any branch. A missing attribute gives "" under DOM getAttribute,
        // so parseInt throws out of setRequest even for a resend reply.
        int centralBuild = Integer.parseInt(centralBuildNumber.trim());
        int probeBuild = Integer.parseInt(probeBuildNumber.trim());
        
        // The SUM home and conf directory are set before the parser is asked whether smart update
        // applies.
        SUMUtil.setSUMHome(PureUtils.rootDir);
        SUMUtil.setSmartConfDir("conf");
        boolean smartUpdate = SUMParser.getInstance().isSmartUpdateForClient();
        
        /**
         * Central server asked for the patch version request to be sent again
         */
        if(response.equalsIgnoreCase("Send PatchVersion Request")) {
                // Checked before the build comparison, so a resend reply wins even when the probe
                // build is higher.
                triggerPatchVersionRequest();
        }
        /**
         * Validating the Central Server build number and Probe Server build number, if the Probe build number is greater
         * than Central build number, then we will shutdown the Probe server and also log a message that Probe cannot run
         * on a lower Central build number. 
         */
        else if (probeBuild > centralBuild) {
                // Reached for any other reply when the probe is newer. For example, probe 128100
                // against central 128000 writes both numbers and then shuts the region down.
                writeCentralBuildNo(centralBuild, probeBuild);
                message = "Build Number validation has been done and the Probe Build No: "+probeBuildNumber+" is higher than Central Build No: "+centralBuildNumber;
                DistributedLogManager.DISTOUT.log(message, 3);
                NOCServerCommAPI.getInstance().shutDownRegion(message, 10);
        }
        /**
         * Central server needs the probe to be patched: upgrade with the matching PPM if available, otherwise fall
         * back to the old SUM model
         */
        else if(response.equalsIgnoreCase("NEEDPATCH") && smartUpdate && !PersistenceInitializer.isColdStart()) {
        	
    		// Reached only for NEEDPATCH with smart update on, outside a cold start, and with the
    		// probe build at or below the central one.
    		try{
    		
        		String checkSUM = elt.getAttribute("checkSUM");
	    		String size = elt.getAttribute("ppmSize");
	    		// Both checkSUM and ppmSize must be non-blank to look for a PPM. Otherwise the
	    		// code drops to the old SUM model below.
	    		if(checkSUM != null && !"".equals(checkSUM.trim()) 
	    				&& size != null && !"".equals(size.trim())){
					String ppmName = RegionalSUMUtil.getInstance().getPPMName(checkSUM, size);
					if(ppmName != null && !ppmName.trim().equals("")){
						SmartUpdateLogger.getLogger().log(Level.INFO, "Upgrade will be started with PPM {0}",ppmName);
						// When a PPM is found, the upgrade starts and setRequest returns, skipping
						// the response flag.
						com.me.opmanager.itomee.fw.sum.pdm.SUMUtil.getInstance().startUpgrade(ppmName, true);
	    				return;
					}
					
	    			// No matching PPM: status 350 is recorded and control continues to the old SUM
	    			// model.
	    			com.me.opmanager.itomee.fw.sum.pdm.SUMUtil.getInstance().updateStatus(350, "PPM File not found"); 
	    		}
	    		SmartUpdateLogger.getLogger().log(Level.INFO, "Upgrade will be started in old SUM Model :: Properties recevied from Central server - checkSum={0} ppmSize={1}", new Object[]{checkSUM, size});
	    		
			}catch (Exception e) {
				// Any failure in the PPM attempt also continues to the old SUM model instead of
				// leaving setRequest.
				SmartUpdateLogger.getLogger().log(Level.SEVERE, "Upgrade will be started in old SUM Model :: ", e);
			}
    		
                DistributedLogManager.DISTOUT.log("Build Number validation has been done and the Probe server ("+probeBuildNumber+") will download the PPM of "+centralBuildNumber+" from Central server", 3);
                // invokeRMECheck ends the JVM on most paths. The shutDownRegion call after it is
                // reached only when one of the reflection exceptions is caught.
                if(startedAsService())
                {
                    invokeSUMAndStartService();
                }
                else
                {
                    invokeRMECheck();
                    NOCServerCommAPI.getInstance().shutDownRegion(message, 126);
                }
        }
        else if (response.equalsIgnoreCase("UNKNOWN") && smartUpdate)
        {
            	// UNKNOWN shuts the region down only with smart update on. Without it, the reply
            	// falls to the final branch.
            	NOCServerCommAPI.getInstance().shutDownRegion(message, 0);
        }
        /**
         * OK !!! Every thing has been processed successfully and hence this callback is taken as a positive callback
         * for region to get connect and establish connection with central
         */
        else
        {
               // Also reached for NEEDPATCH when smart update is off or on a cold start.
               DistributedLogManager.DISTOUT.log("Validation of Patch Version has been successfully done and the message from the server is : "+message, 3);
               
               // Equal builds are required even here. For example, probe 128000 with central
               // 128100 and an OK reply still shuts down, and the database check below still runs
               // afterwards.
               if ( centralBuild != probeBuild) {
            	   message = "Central build number "+centralBuildNumber+" is not compatible with Probe build number "+probeBuildNumber+". Hence shutting down the probe";
            	   System.out.println("message in buildnumber check in PatchVersionCheck = "+message);
            	   NOCServerCommAPI.getInstance().shutDownRegion(message, 0);
               }
               else {
            	   DistributedLogManager.DISTOUT.log("Validation of Build Number has been successfully done and the Probe build no "+probeBuildNumber+" is compatible with the central build no "+centralBuildNumber, 3);
                   }
               
               // A blank or missing central DB name skips both storing it and the database check.
               if ( centralDBName != null && !centralDBName.trim().equals("")) {
            	   NmsUtil.setCentralDBName(centralDBName);
                   
                   String probeDBName = PureServerUtils.getDatabaseName();
                   
                   DistributedLogManager.DISTOUT.log("PatchVersionCheck ProbeDBName = "+probeDBName+" :: CentralDBName = "+centralDBName, 3);
                   
                   // Only the exact pair of POSTGRESQL on central and MSSQL on the probe, compared
                   // after trimming, is rejected.
                   if( centralDBName.trim().equals("POSTGRESQL") && probeDBName.trim().equals("MSSQL") ) {
                	   message = "Central DB in POSTGRESQL and Probe DB in MSSQL is not supported.";
                	   DistributedLogManager.DISTOUT.log("Central DB in POSTGRESQL and Probe DB in MSSQL is not supported.", 3);
                       NOCServerCommAPI.getInstance().shutDownRegion(message, 0);
                   }
               }
        }
        // Set on every path that reaches the end, including a resend and the shutdown paths above.
        SPPRegionalSession.PRODUCT_VERSION_RESPONSE = true;
        }

	/**
	 * Runs the SUM client smart update against the central server and exits with its result.
	 */
	
	private void invokeRMECheck() 
	{
	    // Defaults to US and en unless the COUNTRY or LANGUAGE parameters are set.
	    String country = "US";
		String language = "en";
		String value = null;
    	if ((value = NmsUtil.getParameter("COUNTRY")) != null) 
		       country = value;   
		if ((value = NmsUtil.getParameter("LANGUAGE")) != null) 
		       language = value;
    	// set default authenticator for PDM SUM
    	Authenticator.setDefault(ProxyServerAuthenticator.getAuthenticator());
    	try
		{

    		// SUMClient is built through its seven-argument constructor: NOC server name, port,
    		// GUI_MODE, root directory, "conf", country and language. Both ints are boxed as
    		// Integer.
    		Class sumClientClass = Class.forName("com.adventnet.tools.sum.client.SUMClient");
		    Class[] constructorArgTypes = {String.class, int.class, int.class, String.class, String.class, String.class, String.class};
    		Constructor sumConstructor = sumClientClass.getConstructor(constructorArgTypes);
    		  Object[] constructorArgValues = {NOCServerCommAPI.getInstance().getNOCServerName(), new Integer(NOCServerCommAPI.getInstance().getNOCServerPort()), new Integer(SUMClient.GUI_MODE), PureUtils.rootDir, "conf", country, language};
    		  SUMClient sumClient = (SUMClient) sumConstructor.newInstance(constructorArgValues);
    		  
			// The JVM exits either way: status 0 when smart update fails, and 1 when it succeeds.
			if( !sumClient.doSmartUpdate() )
			{
				DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. Hence, the DMS will be quitting. " , null);
				System.exit(0);
			}
			else
				{
					System.exit(1);
				}
		}catch (ClassNotFoundException cne) 
		{
			// The five reflection failures are only logged, and control returns to setRequest.
			DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. ", cne);
		} catch (NoSuchMethodException nsme) 
		{
			DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. ", nsme);
		} catch (InstantiationException ie) 
		{
			DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. ", ie);
		} catch (IllegalAccessException iae) 
		{
			DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. ", iae);
		} catch (InvocationTargetException ite) 
		{	  
			DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. ", ite);
		} catch(Exception ex){
			// Any other exception is logged and exits with status 1.
			DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. "+ex.getMessage() , null);
		    ex.printStackTrace();
		    System.exit(1);
		}
	}


	@Override
	public int getModuleID() {
		 return ModuleID;
	}

	@Override
	public void shutDown() {
		
	}
	
	private static boolean startedAsService()
	{
	    // True only when the startingAsService property is exactly "true".
	    return (System.getProperty("startingAsService") != null && System.getProperty("startingAsService").equals("true"));
	}
	
	/**
	 * Launches sum_check.bat via CMD /C from the root directory and appends its output to
	 * logs\sumout.txt. It passes the host name, web server port, truststore path, the values 300
	 * and 1, and the NOC server name, port and protocol.
	 */
	public void invokeSUMAndStartService()
	{
	    String hostName = null;

	    // Falls back to "localhost" when the local host name cannot be resolved.
	    try { hostName = InetAddress.getLocalHost().getHostName(); }
	    catch(Exception ex){ hostName = "localhost"; }
	    
	    String portStr = System.getProperty("webserver.port");
	    
	    
	    NmsUtil.getProtocolName();
	
	    String cmdToExecute = ("bin\\sum_check.bat " + " -waitForShutdown "+hostName+" "+portStr+" "+"\""+OPMCertificateManager.getInstance().getTrustStorePath()+"\" 300 1 nocServer "+ NOCServerCommAPI.getInstance().getNOCServerName() +" nocPort "+NOCServerCommAPI.getInstance().getNOCServerPort()+" nocProtocol "+NOCServerCommAPI.getInstance().getNOCProtocol()+" >>  logs\\sumout.txt");
	    
	    try {
	        String cmd[] = new String[]{"CMD", "/C", cmdToExecute};
	        ProcessBuilder probuilder = new ProcessBuilder(cmd);
	      //setting environment variable for the probe to pass the authkey while downloading the PPM.
	        Map<String, String> env = probuilder.environment();
	        env.put("authKey", DistributedProbeUtil.getAuthKey());
	        probuilder.directory(new File(PureUtils.rootDir));
	        // start does not wait for the script. Launch failures are only printed, and the method
	        // then pauses 2 seconds before returning to setRequest.
	        probuilder.start();
	    }
	    catch (Exception ee) {
	        ee.printStackTrace();
	    }
	    
	    try {
	        Thread.sleep(2000L);
	    }
	    catch (Exception ie) {
	        ie.printStackTrace();
	    }
	}
	
	/**
	 * Looks up the session for the current NOC server name and port and sends the validation
	 * request again. Failures are logged, not thrown.
	 */
	private void triggerPatchVersionRequest() {
		try {
                NOCServerCommAPI nocCommAPI = NOCServerCommAPI.getInstance();
                SPPRegionalHandler regHandler = SPPRegionalHandler.getInstance();
                SPPRegionalSession regSession = regHandler.getSession(nocCommAPI.getNOCServerName(), nocCommAPI.getNOCServerPort());
                regSession.validatePatchVersion();
		}
        catch (Exception e) {
                DistributedLogManager.DISTERR.fail(" Exception while sending the Patch Version request "+e.getMessage(), null);
                e.printStackTrace();
        }
	}
	
	/**
	 * Replaces the file at EE_BUILDNO_PROPERTIES with two lines, for example
	 * CENTRAL_BUILD_NO=128000 and PROBE_BUILD_NO=128100, with no trailing newline.
	 */
	private void writeCentralBuildNo(int centralBuildNo, int probeBuildNo) {
		
		File centralBuildNoFile = new File(FileConstants.EE_BUILDNO_PROPERTIES);
		FileWriter fr = null;
		try {
            // The permission changes are attempted before the existence check and deletion.
            centralBuildNoFile.setExecutable(true);
            centralBuildNoFile.setWritable(true);
            if (centralBuildNoFile.exists()) {
                    centralBuildNoFile.delete();
            }
            centralBuildNoFile.createNewFile();
            fr = new FileWriter(centralBuildNoFile);
            fr.write("CENTRAL_BUILD_NO=" + centralBuildNo);
            fr.write("\n");
            fr.write("PROBE_BUILD_NO=" + probeBuildNo);
		}
        catch (Exception e) {
                e.printStackTrace();
        }
        finally{
            try{
                fr.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
	}
}
