/*
 * Handles the central server's reply to this probe's ID request and then records the region in the
 * local topology and database. setRequest reads the first child of the reply and does one of three
 * things: it accepts a build mismatch, it shuts the region down, or it applies the start ID, probe
 * key and time settings. In that last case it hands the element to performAddition on a new
 * thread. performAddition waits for the TopoAPI handle and sets up a standby server if needed. It
 * then adds or updates the RegionalServerInfo according to warmStart and finally sets the probe
 * and site IDs on topodb. The static flags on SPPRegionalSession and the responseElt field are the
 * state shared between these steps.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.sum.pdm.SUMUtil;

import java.util.Properties;

import org.w3c.dom.Element;

public class SPPIDRequestListener implements ModuleListener, DataTransferID
{
	/**
	 * Equals ID_REQUEST from DataTransferID and is what getModuleID reports.
	 */
	public static final int ModuleID = ID_REQUEST;


	/**
	 * Written by setRequest before the worker thread starts and read by performAddition on that
	 * thread, so a later request replaces the element an earlier thread has not yet read.
	 */
	private Element responseElt;
	@Override
  public void setRequest(DataObject dataObject)
	{
		// Returns before either flag is touched, so ID_REQUEST_OVER is not set on this path.
		if(dataObject.getDataType() == 0)
		{
			return;
		}

		Element root = dataObject.getElementData();
		// Only the first child of the root is read; later siblings are ignored.
		Element elt = XmlParseUtil.getFirstChild(root);

		try
		{
			String message = elt.getAttribute("message");
			String regionID = elt.getAttribute("regionID");
			// A non-empty message wins over regionID, so a reply carrying both is handled as a
			// message.
			if(message != null && !message.equals(""))
			{
				// A "Build Mismatch" message still counts as a successful ID request and no
				// shutdown follows. Any other text is passed to shutDownRegion as the reason.
				if(message.equals("Build Mismatch"))
				{
					SPPRegionalSession.ID_REQUEST_STATUS = true;
				}
				else
				{

					SPPRegionalSession.ID_REQUEST_STATUS = false;
					SPPRegionalSession.probeStarted = true;
					NOCServerCommAPI.getInstance().shutDownRegion(message, 10, "EE_PROBE_ID_CHECK_FAILURE");
				}

			}
			else if(regionID != null && !regionID.equalsIgnoreCase(""))
			{
				SPPRegionalSession.ID_REQUEST_STATUS = true;
				long startID = -1;
				long moID = -1;
				// The start ID and moID come from the reply only when startID is present and not
				// "-1". For example, startID="5000" and moID="7" give a batch start of 5000 and a
				// probe key of "7". In every other case both values are read from the stored
				// properties for this region ID.
				if(elt.getAttribute("startID") != null && !elt.getAttribute("startID").equals("") && !elt.getAttribute("startID").equals("-1"))
				{
					startID = Long.parseLong(elt.getAttribute("startID"));
					// moID is parsed without its own check, so an empty value throws
					// NumberFormatException into the catch below. ID_REQUEST_STATUS stays true in
					// that case.
					moID = Long.parseLong(elt.getAttribute("moID"));
				}
				else
				{
					Properties p = NmsWrapperUtil.getRegionIDProps(NOCServerCommAPI.getInstance().getRegionID());
					DistributedLogManager.DISTOUT.log("SPPIDRequestListener :: Property Taken from DB since Central response for IDRequest is empty or invalid: "+p,3);
					moID = Long.parseLong(p.getProperty("moID"));
					startID = Long.parseLong(p.getProperty("startID"));
				}
				NmsUtil.setBatch_StartID(startID);
				NmsUtil.setNetflowID();
				NmsUtil.setProbeKey(moID+"");
				// DOM getAttribute returns an empty string for a missing attribute, so this test
				// passes whenever the element exists. An empty string is then passed on.
				if(elt.getAttribute("CSTimeZone") != null)
				{
					NmsUtil.setCSTimeZone(elt.getAttribute("CSTimeZone"));
				}

				String s = null;
				if((s = elt.getAttribute("timeDiff")) != null && !s.equals(""))
				{
					NmsUtil.setTimeDiff(Long.parseLong(s));
				}

				// Must be assigned before start() so the new thread reads this reply.
				responseElt = elt;

				// The topology work runs apart from this call, so setRequest can return and set
				// ID_REQUEST_OVER without waiting for the TopoAPI handle to appear.
				Thread addProbeObject = new Thread()
				{
					public void run()
					{
						performAddition();
					}
				};

				addProbeObject.start();
			}
			else
			{
				// A reply with neither a message nor a regionID is taken to mean the region ID is
				// already in use, and the region is shut down with a localized message that names
				// it.
				SPPRegionalSession.ID_REQUEST_STATUS = false;
				SPPRegionalSession.probeStarted = true;
				NOCServerCommAPI.getInstance().shutDownRegion(NmsUtil.GetString("DMS with ID \" ")+NOCServerCommAPI.getInstance().getRegionID()+NmsUtil.GetString("\" already exists.\nPlease reconfigure the DMS ID in the NOCServerDetails.xml and start the DMS."));
			}
		}
		catch(Exception e)
		{
			// Set here and again after the block, so every exception caught here still ends the
			// request.
			SPPRegionalSession.ID_REQUEST_OVER = true;
			e.printStackTrace();
		}
		SPPRegionalSession.ID_REQUEST_OVER = true;
	}




	/**
	 * The CustomerInfo row is written before the map row that refers to its CUSTOMERID, and the
	 * auth key is added last.
	 */
	private void addCustomerInfoAndCustomerToRegionalMap(Element elt)
	{
		addCustomerInfo(elt);
		addCustomerToRegionalMap(elt);
		DistributedProbeUtil.addAuthKey();
	}


	/**
	 * Only DataAccessException is caught here. A non-numeric moID or CustomerID throws out to
	 * performAddition, on the worker thread, before the write.
	 */
	private void addCustomerToRegionalMap(Element elt)
	{
		Row mapEntry = new Row("CustomerToRegionalServerMap");
		String moID = elt.getAttribute("moID");
		String customerID = elt.getAttribute("CustomerID");
		mapEntry.set("REGIONALSERVERID", Long.parseLong(moID));
		mapEntry.set("CUSTOMERID", Long.parseLong(customerID));

		com.adventnet.persistence.DataObject dobj = new WritableDataObject();
		try{
			dobj.addRow(mapEntry);
			DataAccess.add(dobj);
		}catch (DataAccessException e)
		{
			DistributedLogManager.DISTERR.fail("Exception while adding CustomerToRegionalServerMap between region with moid"+moID+" and customer with ID "+customerID,e);
		}
	}


	/**
	 * CUSTOMERID must be numeric. The name, organisation, contact and email columns take the raw
	 * attribute text, which is empty for absent attributes.
	 */
	private void addCustomerInfo(Element elt)
	{
		Row customer = new Row("CustomerInfo");

		customer.set("CUSTOMERID", Long.parseLong(elt.getAttribute("CustomerID")));
		customer.set("CUSTOMERNAME" , elt.getAttribute("CustomerName"));
		customer.set("ORGANISATION" , elt.getAttribute("Organisation"));
		customer.set("CONTACTPERSON", elt.getAttribute("ContactPerson"));
		customer.set("CONTACTEMAIL", elt.getAttribute("ContactEmail"));

		com.adventnet.persistence.DataObject dobj = new WritableDataObject();
		try{
			dobj.addRow(customer);
			DataAccess.add(dobj);
		}catch (DataAccessException e)
		{
			DistributedLogManager.DISTERR.fail("Exception while adding a CustomerInfo with details : "+customer.toString(),e);
		}
	}


	public int getModuleID()
	{
		return ModuleID;
	}


	public void shutDown()
	{
	}


	/**
	 * Called on the thread started by setRequest and takes its input from responseElt, not from a
	 * parameter.
	 */
	public void performAddition()
	{
		Element elt = responseElt;
		TopoAPI topoapi = (TopoAPI)NmsUtil.getAPI("TopoAPI");

		int counter = -1;

		// Wait until the TopoAPI handle becomes available, reporting every 50 attempts
		while(topoapi == null)
		{
			// counter starts at -1 and goes up once per one-second sleep, so the first message
			// comes after 51 sleeps. The reset to -1 then repeats it every 51 sleeps.
			if(counter == 50)
			{
				System.err.println("Error : Unable to get TopoAPI handle to save the RegionalServerInfo and CustomerInfo details.");
				counter = -1;
			}
			try
			{
				Thread.sleep(1000);
				counter++;

			}
			catch(InterruptedException ie){
				// An interrupted sleep skips both the increment and the lookup and goes straight
				// back to the loop test.
				continue;
			}
			try{
				topoapi =(TopoAPI)NmsUtil.getAPI("TopoAPI");
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		String regionID = elt.getAttribute("regionID");
		String warmStart = elt.getAttribute("warmStart");
		String serverRole = elt.getAttribute("serverRole");
		String PrimaryHost = elt.getAttribute("PrimaryHost");
		String PrimaryPort = elt.getAttribute("PrimaryPort");
		String SecondaryHost = elt.getAttribute("SecondaryHost");
		String SecondaryPort = elt.getAttribute("SecondaryPort");
		// Only the exact text "true" enables the distributed console; any other value, including
		// empty, stores false.
		boolean distributed_Console = elt.getAttribute("distributed_Console").equals("true");
		this.restrictArchieveInProbe(distributed_Console);
		// A standby server is set up only when none is configured yet and all four primary and
		// secondary values are present. The interval 120 and retries 1 are written to the NOC
		// details, to memory and to the database. Then the failover flag is raised on the session
		// for the current NOC server name and port.
		if(NOCServerCommAPI.getInstance().getStandByNOCServerName().equals("") && !PrimaryHost.equals("") && !PrimaryPort.equals("") && !SecondaryHost.equals("") && !SecondaryPort.equals(""))
		{
			NOCServerCommAPI.getInstance().updateNOCDetails("Details", "StandByNOCServerName", SecondaryHost);
			NOCServerCommAPI.getInstance().updateNOCDetails("Details", "StandByNOCServerPort", SecondaryPort);
			NOCServerCommAPI.getInstance().updateNOCDetails("Details", "SwitchOverInterval", "120");
			NOCServerCommAPI.getInstance().updateNOCDetails("Details", "Retries", "1");
			NOCServerCommAPI.getInstance().setSwitchOverInterval(120);
			NOCServerCommAPI.getInstance().setRetries(1);
			NOCServerCommAPI.getInstance().updateNOCDetailsInDB(SecondaryHost,SecondaryPort, "120", "1");
			NOCServerCommAPI.getInstance().update();
			SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(NOCServerCommAPI.getInstance().getNOCServerName(), NOCServerCommAPI.getInstance().getNOCServerPort());
			session.setFailoverFlag(true);
		}
		// Both IDs are parsed without checks, so a bad value ends the thread here, after the
		// console and standby updates but before any topology change.
		long moID = Long.parseLong(elt.getAttribute("moID"));
		long siteID = -1;

		siteID = Long.parseLong(elt.getAttribute("CustomerID"));

		// warmStart "false" creates the region and "true" updates it. Any other value skips both
		// but still reaches the final ID and cache steps.
		if(warmStart != null && warmStart.equals("false"))
		{
			RegionalServerInfo regionalInfoObj = new RegionalServerInfo();
			regionalInfoObj.setName(regionID);
			regionalInfoObj.setType("Region");
		regionalInfoObj.setDisplayName(elt.getAttribute("displayName"));
			regionalInfoObj.setMoID(moID);
			// The probe ID is the same value as the moID.
			regionalInfoObj.setProbeID(moID);
			regionalInfoObj.setSiteID(siteID);

			String s = null;

			if((s=elt.getAttribute("timeZone")) != null && !s.equals(""))
			{
				regionalInfoObj.setTimeZone(s);
			}
			if((s=elt.getAttribute("ipAddress")) != null && !s.equals(""))
			{
				regionalInfoObj.setIpAddress(s);
			}
			if((s=elt.getAttribute("dnsName")) != null && !s.equals(""))
			{
				regionalInfoObj.setDnsName(s);
			}
			if((s=elt.getAttribute("timeDiff")) != null && !s.equals(""))
			{
				regionalInfoObj.setTimeDiff(Long.parseLong(s));
			}
			if((s=elt.getAttribute("osName")) != null && !s.equals(""))
			{
				regionalInfoObj.setOsName(s);
			}
			if((s=elt.getAttribute("webNMS")) != null && !s.equals(""))
			{
				regionalInfoObj.setWebNMS(s);
			}
			if((s=elt.getAttribute("readInterval")) != null && !s.equals(""))
			{
				regionalInfoObj.setReadInterval(Long.parseLong(s));
			}
			if((s=elt.getAttribute("writeInterval")) != null && !s.equals(""))
			{
				regionalInfoObj.setWriteInterval(Long.parseLong(s));
			}
			if((s=elt.getAttribute("startID")) != null && !s.equals(""))
			{
				regionalInfoObj.setStartID(Long.parseLong(s));
			}
			if((s=elt.getAttribute("natName")) != null && !s.equals(""))
			{
				regionalInfoObj.setNatName(s);
			}
			if((s=elt.getAttribute("natPort")) != null && !s.equals(""))
			{
				regionalInfoObj.setNatPort(Long.parseLong(s));
			}
			if((s=elt.getAttribute("natProtocol")) != null && !s.equals(""))
			{
				regionalInfoObj.setNatProtocol(s);
			}
			if((s=elt.getAttribute("pollInterval")) != null && !s.equals(""))
			{
				regionalInfoObj.setPollInterval(Integer.parseInt(s));
			}
			// Region objects created here always have status polling turned off.
			regionalInfoObj.setStatusPollEnabled(false);
			try{
				// A failed addObject is only printed, so the MOID and customer rows below are
				// still written.
				topoapi.addObject(regionalInfoObj);
			}catch(Exception e){
				e.printStackTrace();
			}
			addMoID(moID,elt);
			addCustomerInfoAndCustomerToRegionalMap(elt);
		}
		if(warmStart != null && warmStart.equals("true"))
		{
			ManagedObject regionMO = null;
			try{
				regionMO = topoapi.getByName(regionID);
			}catch(Exception e){
				e.printStackTrace();
			}

			// Needs an object named regionID already stored as a RegionalServerInfo, because the
			// result is cast without a check.
			RegionalServerInfo regionalInfoObj = (RegionalServerInfo)regionMO;
			regionalInfoObj.setType("Region");
		regionalInfoObj.setDisplayName(elt.getAttribute("displayName"));
			regionalInfoObj.setMoID(moID);
			// The start ID first takes the moID and is replaced below only when the reply has a
			// non-empty startID. The NAT fields are not set on this path; serverMode is used for
			// them further down.
			regionalInfoObj.setStartID(moID);
			regionalInfoObj.setProbeID(moID);
			regionalInfoObj.setSiteID(siteID);
			String s = null;
			if((s=elt.getAttribute("timeZone")) != null && !s.equals(""))
			{
				regionalInfoObj.setTimeZone(s);
			}
			if((s=elt.getAttribute("ipAddress")) != null && !s.equals(""))
			{
				regionalInfoObj.setIpAddress(s);
			}
			if((s=elt.getAttribute("dnsName")) != null && !s.equals(""))
			{
				regionalInfoObj.setDnsName(s);
			}
			if((s=elt.getAttribute("timeDiff")) != null && !s.equals(""))
			{
				regionalInfoObj.setTimeDiff(Long.parseLong(s));
			}
			if((s=elt.getAttribute("osName")) != null && !s.equals(""))
			{
				regionalInfoObj.setOsName(s);
			}
			if((s=elt.getAttribute("webNMS")) != null && !s.equals(""))
			{
				regionalInfoObj.setWebNMS(s);
			}
			if((s=elt.getAttribute("readInterval")) != null && !s.equals(""))
			{
				regionalInfoObj.setReadInterval(Long.parseLong(s));
			}
			if((s=elt.getAttribute("writeInterval")) != null && !s.equals(""))
			{
				regionalInfoObj.setWriteInterval(Long.parseLong(s));
			}
			if((s=elt.getAttribute("startID")) != null && !s.equals(""))
			{
				regionalInfoObj.setStartID(Long.parseLong(s));
			}
			if((s=elt.getAttribute("pollInterval")) != null && !s.equals(""))
			{
				regionalInfoObj.setPollInterval(Integer.parseInt(s));
			}

			try{
				topoapi.updateObject(regionalInfoObj,true,false);
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				if(elt.getAttribute("serverMode") != null)
				{
					NmsWrapperUtil.updateProbeNATSettings(regionID,elt.getAttribute("serverMode"));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Runs after either branch or neither, so the upgrade details, cache reload and topodb IDs
		// follow every warmStart value.
		SUMUtil.getInstance().storeUpgradeDetails(moID,regionID);
		OpmeeHandler.getInstance().reInitializeCache();
		DBServer.topodb.setProbeID(moID);
		DBServer.topodb.setSiteID(siteID);
	}

	/**
	 * Writes "true" or "false" into PROPVAL of the SystemSettings row whose PROPNAME is
	 * DISTRIBUTED_CONSOLE. The static copy is updated only after the database update returns; if
	 * that update throws, the static value keeps its old state.
	 */
	private void restrictArchieveInProbe(boolean distributed_Console) {
		try {
			Criteria crit = new Criteria(new Column("SystemSettings","PROPNAME"), "DISTRIBUTED_CONSOLE", 0);
			UpdateQuery updateQuery = new UpdateQueryImpl("SystemSettings");
			updateQuery.setUpdateColumn("PROPVAL", String.valueOf(distributed_Console));
			updateQuery.setCriteria(crit);
			DataAccess.update(updateQuery);
			OpManagerServerUtil.distributed_Console = distributed_Console;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}



	/**
	 * Adds a single MANAGEDOBJECTID row holding moID. Database failures go to the distributed
	 * error log, and any other exception is only printed.
	 */
	private void addMoID(long moID, Element elt)
	{
		Row row = new Row("MANAGEDOBJECTID");
		row.set("MOID",moID);

		com.adventnet.persistence.DataObject dO = new WritableDataObject();

		try{
			dO.addRow(row);
			DataAccess.add(dO);
		}catch(DataAccessException e)
		{
			DistributedLogManager.DISTERR.fail("Exception while persisting MOID for the RegionalServerInfo : "+moID,e);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
