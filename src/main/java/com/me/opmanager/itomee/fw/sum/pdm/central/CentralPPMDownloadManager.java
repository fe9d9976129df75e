/*
 * Coordinates, from the central side, the delivery of a PPM file to the probes that need it,
 * through a lazily built singleton. sendPPMtoProbes validates the file, fills two queues of probe
 * names from SUMUtil and starts a background thread running sendDownloadRequest, which sends one
 * download request for each queued probe. Probes in the auto-download-disabled queue are sent to
 * at once. Those in the enabled queue are throttled against maxDownloadLimit using
 * requestedProbeCount, which only the increment and decrement methods change. retryLastPPMDownload
 * puts one probe back into the enabled queue and starts a new sender thread when
 * isDownloadinProgress shows that none is running.
 */
package com.me.opmanager.itomee.fw.sum.pdm.central;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleRegistrationID;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.sum.pdm.SUMUtil;

import java.io.NotSerializableException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CentralPPMDownloadManager {

	/**
	 * Created on the first getInstance call and kept for the life of the class.
	 */
	private static CentralPPMDownloadManager centralPDMObject = null;

	/**
	 * The most requests to auto-download-enabled probes that may be counted as outstanding at
	 * once; 5 unless the PPM_DOWNLOAD_LIMIT system property holds a valid integer.
	 */
	private int maxDownloadLimit = 5;
	/**
	 * The sender loop compares this with maxDownloadLimit but never changes it; if increments and
	 * decrements do not pair up, that loop keeps waiting on the limit for as long as its queue
	 * holds names.
	 */
	private int requestedProbeCount = 0;
	/**
	 * Volatile because the sender thread writes it and retryLastPPMDownload reads it on another
	 * thread; it is true from just before a sender thread starts until that thread has drained
	 * both queues.
	 */
	private volatile boolean isDownloadinProgress = false;
	/**
	 * Set by each full send and copied as the deleteOldLogs property into every request that
	 * sendDownloadRequest builds afterwards, including runs started by a retry.
	 */
	private boolean deleteOldLogs = false;

	private Thread ppmDownloadRequestThread = null;

	/**
	 * Queues of probe names: a full send replaces both with the queues from getProbeList, the
	 * sender thread removes names with take, and a retry may create the enabled queue and add to
	 * it.
	 */
	private BlockingQueue autoDownloadEnabledList = null;
	private BlockingQueue autoDownloadDisabledList = null;

	private static final Logger LOGGER = Logger.getLogger("opmanager.ee.smartupdate");

	/**
	 * A blank or missing property keeps the default, and a non-numeric one is logged and also
	 * keeps it; any other exception is swallowed, so getInstance still returns an instance.
	 */
	private CentralPPMDownloadManager() {
		try {
			String value = System.getProperty("PPM_DOWNLOAD_LIMIT");
			if (value != null && !"".equals(value)) {
				try {
					maxDownloadLimit = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					LOGGER.log(Level.SEVERE, "PPM_DOWNLOAD_LIMIT {0} is not a number, the limit stays {1}", new Object[] { value, maxDownloadLimit });
				}
			}
			dumpRegionEntries();
		} catch (Exception e) {
			/*
			 * No Need To Handle
			 */}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; later calls return the
	 * stored one.
	 */
	public static synchronized CentralPPMDownloadManager getInstance() {
		return centralPDMObject = (centralPDMObject == null) ? new CentralPPMDownloadManager() : centralPDMObject;
	}

	/**
	 * Public entry point, always a full send that reloads both probe queues.
	 */
	public void sendPPMtoProbes(final String fileName) throws Exception {
		sendPPMtoProbes(fileName, true);
	}

	/**
	 * With sendToAll false, as a retry uses it, the queues are not reloaded and the thread works
	 * on whatever they already hold. A blank name, a file that SUMUtil reports missing and, for
	 * names containing .ppm, a failed build-number check each raise an Exception prefixed with PPM
	 * Error; names without .ppm skip the build check.
	 */
	private void sendPPMtoProbes(final String fileName, final boolean sendToAll) throws Exception {
		final SUMUtil ppmUtilInstance = SUMUtil.getInstance();
		if (fileName == null || fileName.trim().equals("")) {
			LOGGER.log(Level.SEVERE, "The file name is null");
			throw new Exception("PPM Error:" + NmsUtil.GetString("opmee.eeapi.sendppm.uploadfailure"));
		}
		if (!ppmUtilInstance.ifFileExists(fileName)) {
			LOGGER.log(Level.SEVERE, "The file {0} doesnot exists", fileName);
			throw new Exception("PPM Error:" + NmsUtil.GetString("opmee.eeapi.sendppm.uploadfailure"));
		}

		if (fileName.contains(".ppm")) {
			if (!ppmUtilInstance.validatePPMBuildNo(fileName)) {
				LOGGER.log(Level.SEVERE, "PPM file is not compatible");
				throw new Exception("PPM Error:" + MessageFormat.format(NmsUtil.GetString("opmee.eeapi.sendppm.ppmincompatible"), fileName));
			}
		}

		if (sendToAll) {
			// Status 210 is written first, and the listing right after asks for probes in that
			// same status code.
			ppmUtilInstance.updateStatus(210, "");
			
			Integer[] status = { 210 };
			final Properties lists = SUMUtil.getInstance().getProbeList(status);
			// Set before the emptiness checks, so it is true even when this call returns without
			// starting a thread.
			deleteOldLogs = true;
			if (lists.isEmpty()) {
				throw new Exception("Unable to intialize the Probe list");
			}
			// Nothing to send: the method returns before any thread is created, so
			// isDownloadinProgress keeps its previous value.
			if (((BlockingQueue) lists.get("autoDownloadEnabledList")).isEmpty()
					&& ((BlockingQueue) lists.get("autoDownloadDisabledList")).isEmpty()) {
				LOGGER.log(Level.INFO, "Probe that needs PPM Download is empty");
				return;
			}

			autoDownloadEnabledList = (BlockingQueue) lists.get("autoDownloadEnabledList");
			autoDownloadDisabledList = (BlockingQueue) lists.get("autoDownloadDisabledList");
		}

		try {
			LOGGER.log(Level.INFO, "Thread will be initiated to send Download request to Probes");
			// A new thread is made on every call and is not joined; the caller returns as soon as
			// the thread starts.
			final Runnable r = () -> sendDownloadRequest(fileName);
			ppmDownloadRequestThread = new Thread(r);
			isDownloadinProgress = true; // set before the thread starts, so that a retry never finds it unset
			ppmDownloadRequestThread.start();
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Exception will starting thread", e);
		}
	}

	/**
	 * Runs on the sender thread. Both request objects come from the one Properties, with
	 * AUTODOWNLOAD overwritten between the two builds, and storePPMProps is called before
	 * deleteOldLogs and AUTODOWNLOAD are added. The disabled queue is drained first, with no
	 * throttle and no probe-up check; then the enabled queue is drained under the limit.
	 */
	private void sendDownloadRequest(final String fileName) {
		LOGGER.log(Level.INFO, "PPM Download Request will be sent to Probes for PPM :: {0}", fileName);

		final Properties ppmProp = SUMUtil.getInstance().getPPMProp(fileName);

		SUMUtil.getInstance().storePPMProps(ppmProp);
		ppmProp.setProperty("deleteOldLogs", String.valueOf(deleteOldLogs));

		ppmProp.setProperty("AUTODOWNLOAD", "false");
		final DataObject dataObjectAutoDownloadDisabled = formPPMDownloadrequest(ppmProp);

		ppmProp.setProperty("AUTODOWNLOAD", "true");
		final DataObject dataObjectAutoDownloadEnabled = formPPMDownloadrequest(ppmProp);

		// take is reached only after isEmpty reports a name, so it does not wait here unless
		// another thread removes names from this queue in between.
		while (autoDownloadDisabledList != null && !autoDownloadDisabledList.isEmpty()) {
			try {
				final String probeName = (String) autoDownloadDisabledList.take();
				LOGGER.log(Level.INFO, "PPM Download Request is send to the auto download disabled Probe  : {0} for PPM {1}",
						new Object[] { probeName, fileName });
				sendDownloadRequesttoProbe(probeName, dataObjectAutoDownloadDisabled, fileName);
			} catch (final Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while getting object from queue ", ex);
			}

		}

		while (autoDownloadEnabledList != null && !autoDownloadEnabledList.isEmpty()) {
			// a pause between requests, so that the probe asked last has time to start its download and be counted
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			// Example with the default limit 5: while requestedProbeCount is 5, each pass only
			// logs and sleeps one second; once an outside decrement brings it to 4, the next pass
			// takes one probe. Sending a request does not raise the count here.
			if (requestedProbeCount < maxDownloadLimit) {
				try {
					final String probeName = (String) autoDownloadEnabledList.take();
					if (DistributedNocUtil.getInstance().isProbeUp(probeName)) {
						sendDownloadRequesttoProbe(probeName, dataObjectAutoDownloadEnabled, fileName);
						LOGGER.log(Level.INFO, "PPM Download Request is send to Probe : {0} for PPM {1}",
								new Object[] { probeName, fileName });
					} else {
						// A down probe goes back to the tail of the queue, so the loop keeps
						// passing over it once a second until the probe is up; if the queue is
						// full, add throws and the catch below logs it.
						autoDownloadEnabledList.add(probeName);
						LOGGER.log(Level.INFO, "{0} is down so request is not send", probeName);
					}
				} catch (final Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception while getting object from queue ", ex);
				}
			} else {
				LOGGER.log(Level.INFO,
						"Max Download request has been send waiting for some probe to completed download :: requested count {0} :: Max count :: {1}",
						new Object[] { requestedProbeCount, maxDownloadLimit });
			}
		}

		LOGGER.log(Level.INFO, "Existing download request send Thread");
		// Cleared only after both queues are empty, which lets the next retry start a fresh sender
		// thread.
		isDownloadinProgress = false;
	}

	/**
	 * Sets the probe to status 240 before sending, so the status changes even if getSession or the
	 * send then fails.
	 */
	private void sendDownloadRequesttoProbe(final String probeName, final DataObject dataObject, final String fileName) {

		SUMUtil.getInstance().updateStatus(probeName, 240, "", fileName);

		SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, ModuleRegistrationID.PPM_DOWNLOAD_REQUEST, true);

	}

	/**
	 * Returns null when the properties cannot be serialized, and callers pass that null on to the
	 * send unchanged.
	 */
	private DataObject formPPMDownloadrequest(final Properties fileProp) {
		DataObject dataObject = null;
		try {
			dataObject = DataObjectUtil.getDataObject(fileProp);
			dataObject.setNotificationType(ModuleRegistrationID.PPM_DOWNLOAD_REQUEST);
			final Properties p = new Properties();
			p.put("operation", "add");
			dataObject.setUserProperties(p);
		} catch (final NotSerializableException excp) {
			LOGGER.log(Level.SEVERE, "Unable to serailze the PPM property in Dataobject", excp);
		}
		return dataObject;
	}

	/**
	 * Raises requestedProbeCount, the value the sender loop throttles on; nothing in this class
	 * calls it.
	 */
	public void increamentRequestedProbe() {
		requestedProbeCount++;
	}

	/**
	 * Each decrement below the limit lets one more enabled probe be sent to, at most one each
	 * second.
	 */
	public void decreamentRequestCount() {
		requestedProbeCount--;
	}

	/**
	 * Synchronized, so retries run one at a time. Finds the probe by any of the listed statuses,
	 * resets it to 210, and then either sends at once (auto download off) or adds it to the
	 * enabled queue. Early returns skip the thread start below, but an exception does not; if the
	 * exception comes before fileName is read, the blank name makes sendPPMtoProbes throw, and
	 * that is logged.
	 */
	public synchronized void retryLastPPMDownload(final long probeID) {
		String fileName = "";
		String probeName = "";
		try {
			LOGGER.log(Level.INFO, "Probe Retry {0} :: Checking for Pending PPM download", probeID);

			if (autoDownloadEnabledList == null) {
				// Created here, with capacity 1000, so that a retry works even when no full send
				// has filled the queue.
				autoDownloadEnabledList = new ArrayBlockingQueue(1000);
			}
			Integer[] status = { 210, 270, 220, 230, 240, 250 };
			final List probeInfo = SUMUtil.getInstance().getProbeInfo(probeID, status);
			if (probeInfo == null || probeInfo.isEmpty()) {
				LOGGER.log(Level.INFO, "Probe retry {0} :: No need of send download request", probeID);
				return;
			}

			final Properties probeDetails = (Properties) probeInfo.get(0);
			final Properties ppmProp = SUMUtil.getInstance().getStoredPPMProps();
			if (ppmProp == null || ppmProp.isEmpty()) {
				LOGGER.log(Level.SEVERE, "Probe retry {0} :: PPM Property file is empty unable to send PPM request", probeID);
				return;
			}
			fileName = (String) ppmProp.get("PPM_NAME");
			probeName = (String) probeDetails.get("PROBENAME");

			SUMUtil.getInstance().updateStatus(probeName, 210, "", fileName);

			// AUTODOWNLOAD is read as a Boolean object, so a missing value makes the unboxing
			// throw and the catch log it. Probes with auto download off bypass the queue and the
			// limit entirely.
			if (!(boolean) probeDetails.get("AUTODOWNLOAD")) {
				ppmProp.setProperty("AUTODOWNLOAD", "false");
				sendDownloadRequesttoProbe(probeName, formPPMDownloadrequest(ppmProp), fileName);
				return;
			}

			LOGGER.log(Level.INFO, "Probe retry {0} :: PPM Download request will be send :: {1}", new Object[] { probeID, probeName });

			// The contains check keeps repeated retries from queuing the same probe twice.
			if (!autoDownloadEnabledList.contains(probeName)) {
				LOGGER.log(Level.INFO, "Probe Added to the List :: {0}", probeName);
				autoDownloadEnabledList.add(probeName);
			}
			LOGGER.log(Level.INFO, "PPM that will be requested :: {0}", fileName);
			LOGGER.log(Level.INFO, "Auto download Enabled List :: {0}", autoDownloadEnabledList.toString());
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception occurred while retyring PPM download for Probe " + probeName, exp);
		}
		// When a sender thread is already running, its loop picks up the queued probe, so no
		// second thread is started.
		if (!isDownloadinProgress) {
			try {
				sendPPMtoProbes(fileName, false);
			} catch (final Exception ex) {
				LOGGER.log(Level.SEVERE, "Probe retry " + probeID + " :: Exception while sending request" + fileName, ex);
			}
		}
	}

	/**
	 * Stores one entry for each known probe, keyed by its managed object id, with false as the
	 * flag. An exception on any probe, such as getByName finding nothing, ends the loop and skips
	 * the probes after it.
	 */
	private void dumpRegionEntries() {
		try {
			Vector probeNames = OpmeeHandler.getInstance().getAllProbeNames();
			for (int i = 0; i < probeNames.size(); i++) {
				String probeName = (String) probeNames.get(i);
				TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
				ManagedObject mo = api.getByName(probeName);
				long moid = mo.getMoID();
				SUMUtil.getInstance().storeUpgradeDetails(moid, probeName, false);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while dumping Probe entries", e);
		}
	}

}
