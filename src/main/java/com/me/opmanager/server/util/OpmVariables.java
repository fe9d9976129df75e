/*
 * Replaces $-prefixed placeholder tokens in notification text with values taken from an alarm and
 * the device, interface, monitor and custom fields tied to it, and builds the label/token lists
 * offered for choosing placeholders. The alarm constructor looks up all related properties once
 * and caches them in fields. The replace methods then read only those cached fields.
 * replaceOpmVariables substitutes alarm tokens first, then each token family whose prefix appears
 * in the string, and hands NetFlow and FWA tokens to outside utilities. getMailVariables works
 * from the token arrays and database queries alone, so it also suits the no-argument constructor,
 * which leaves every cached field null.
 */
package com.me.opmanager.server.util;

import com.adventnet.la.util.nf.FwaAlertUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public final class OpmVariables {

	/**
	 * Paired by position with the nine labels in getMailVariables, so order and length must match;
	 * replaceAlarmVariables strips the "$" to get the alert key, with alarmid mapped to id and
	 * eventType to EVENTTYPE.
	 */
	String[] alarmVariables = { "$alarmid", "$message", "$displayName", "$category", "$stringseverity", "$strModTime",
			"$eventType", "$entity", "$lastPolledValue" };
	/**
	 * The text inside the parentheses is the ManagedObject property key; paired by position with
	 * the six device labels in getMailVariables.
	 */
	String[] deviceVariables = { "$DeviceField(type)", "$DeviceField(ipAddress)", "$DeviceField(isSNMP)", "$DeviceField(dependent)",
			"$DeviceField(hardDiskSize)", "$DeviceField(ramSize)" };
	/**
	 * The inner name is a SnmpInterface property key; paired by position with the ten interface
	 * labels.
	 */
	String[] intfVariables = { "$IntfField(ifDescr)", "$IntfField(displayName)", "$IntfField(ifAlias)", "$IntfField(ifName)",
			"$IntfField(ipAddress)", "$IntfField(physMedia)", "$IntfField(ifIndex)", "$IntfField(ifCircuitID)", "$IntfField(ifSpeedIn)",
			"$IntfField(ifSpeedOut)" };
	String[] monitorVariables = { "$MonitorField(monitorName)", "$MonitorField(instance)", "$MonitorField(protocol)" };

	/**
	 * Filled from the probeName that getDeviceProps adds, and only when the server role is 1.
	 */
	String[] probeVariables = { "$DeviceField(probeName)" };

	TopoAPI topoAPI = null;
	/**
	 * Alarm properties from the constructor; the keys source, ALARMCODE, pollid, entity, instance
	 * and EVENTTYPE are read from it.
	 */
	Properties alert = null;
	Properties deviceProps = null;
	Properties intfProps = null;
	Properties monitorProps = null;

	/**
	 * Custom-field maps of FIELDNAME to value, built by getCustomFieldProps.
	 */
	Properties customFieldsDeviceProps = null;
	Properties customFieldIntfProps = null;

	public OpmVariables() {
	}

	/**
	 * A null ALARMCODE throws here; the code "testCode" skips every lookup, and
	 * replaceOpmVariables also leaves text unchanged for it.
	 */
	public OpmVariables(Properties alertProp) {
		topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		alert = alertProp;
		String alarmCode = alert.getProperty("ALARMCODE");
		if (!alarmCode.equals("testCode")) {
			deviceProps = getDeviceProps();

			monitorProps = getMonitorProps();

			customFieldsDeviceProps = getCustomFieldProps(1);
			if (alarmCode.startsWith("IF-") || alarmCode.startsWith("IF_")) {
				intfProps = getInterfaceProps();
				// Must run after getInterfaceProps, because getCustomFieldProps(2) reads the
				// interface name from intfProps.
				customFieldIntfProps = getCustomFieldProps(2);
			}
		}
	}

	/**
	 * Finds the device by the alert's source name; returns null when none is found or the lookup
	 * fails.
	 */
	public Properties getDeviceProps() {
		Properties devProp = null;
		try {
			ManagedObject mObj = topoAPI.getByName(alert.getProperty("source"));
			if (mObj != null) {
				devProp = mObj.getProperties();
				// If probeID is missing or not numeric, the exception is caught after devProp was
				// assigned, so the device properties come back without probeName.
				if(NmsUtil.getServerRole() == 1) {
					devProp.setProperty("probeName", OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(devProp.getProperty("probeID")).longValue()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return devProp;
	}

	public Properties getInterfaceProps() {
		String alarmCode = alert.getProperty("ALARMCODE");
		SnmpInterface intfObj = null;
		// The interface index is the text after the last underscore, e.g. "IF-Traffic_12" gives
		// "12"; with no underscore the whole code is used.
		String index = alarmCode.substring(alarmCode.lastIndexOf("_") + 1);
		try {
			Properties matchCriteria = new Properties();
			matchCriteria.setProperty("parentNode", alert.getProperty("source"));
			matchCriteria.setProperty("managed", "true");
			matchCriteria.put("ifIndex", index);

			Vector v = topoAPI.getObjects("SnmpInterface", matchCriteria);
			if (v != null && !v.isEmpty()) {
				// Only the first matching managed interface on the source node is used.
				intfObj = (SnmpInterface) v.get(0);
			}

			// When nothing matched, intfObj is null, and the exception this throws is caught so
			// null is returned.
			return intfObj.getProperties();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fetches the graph and polled-data properties for the alert's pollid; null if absent or on
	 * error.
	 */
	public Properties getMonitorProps() {
		Properties mProps = null;
		try {
			String pollID = alert.getProperty("pollid");
			Map<String, Properties> pollMap = APIDBUtil.getInstance().getGraphandPolleddataDetailsForPollID(pollID);
			if (pollMap.containsKey(pollID)){
				mProps = pollMap.get(pollID);
			}
			// For "multiple" graph types whose entity has an underscore after its first character,
			// the alarm's own instance overrides the stored one.
			if (mProps != null && "multiple".equals(mProps.getProperty("graphTypeName", "")) && alert.getProperty("entity", "").indexOf("_") > 0) {
				mProps.setProperty("instance", alert.getProperty("instance", ""));
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mProps;
	}

	public Properties getDeviceCustomFields() {
		return customFieldsDeviceProps;
	}

	public Properties getInterfaceCustomFields() {
		return customFieldIntfProps;
	}

	/**
	 * Type 1 reads device fields by source name; type 2 reads interface fields by interface name.
	 */
	private Properties getCustomFieldProps(int fieldType) {
		Properties customProps = null;
		try {
			Map customFieldValues = null;
			String tableName = "CustomFieldsForDevices";
			String moName = alert.getProperty("source");
			if (fieldType == 2) {
				tableName = "CustomFieldsForInterfaces";
				moName = intfProps.getProperty("name");
			}
			customFieldValues = CustomFieldsDBUtil.getInstance().getCFsForThisDevice(moName, new Integer(fieldType), tableName);
			if (customFieldValues != null) {
				customProps = new Properties();
			}
			// If the query returned null, this throws; the exception is caught and null is
			// returned.
			Iterator it = customFieldValues.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				Properties nextProps = (Properties) e.getValue();
				// ALIASNAME names the entry's own key that holds the value, e.g. FIELDNAME "Rack",
				// ALIASNAME "COL1", COL1 "A2" yields Rack=A2; a missing value becomes "".
				String aliasName = nextProps.getProperty("ALIASNAME");
				if (nextProps.get(aliasName) != null)
					customProps.setProperty(nextProps.getProperty("FIELDNAME"), nextProps.getProperty(aliasName));
				else
					customProps.setProperty(nextProps.getProperty("FIELDNAME"), "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return customProps;
	}

	/**
	 * Returns a map from a tab label to a list of key/value Properties; the template flag chooses
	 * which tabs appear.
	 */
	public Map getMailVariables(boolean isFromTempate) throws Exception {
		String[] messageListsForSubject = { NmsUtil.GetString("webclient.admin.profiledetails.AlarmID"),
				NmsUtil.GetString("webclient.admin.profiledetails.Message"), NmsUtil.GetString("webclient.admin.profiledetails.Source"),
				NmsUtil.GetString("webclient.admin.profiledetails.Category"), NmsUtil.GetString("webclient.admin.profiledetails.Severity"),
				NmsUtil.GetString("webclient.admin.profiledetails.Time"), NmsUtil.GetString("webclient.admin.profiledetails.Eventtype"),
				NmsUtil.GetString("webclient.admin.profiledetails.Entity"), NmsUtil.GetString("webclient.admin.alarmescalation.lastPolledValue")};// first  9 lists are fixed.  Need to ADD manually for alarm variable

		List alarmlist = getMailVariablesAsList(messageListsForSubject, alarmVariables);

		// Labels and tokens come from two separate queries paired by position, so both must list
		// the fields in the same order.
		String[] customFieldsForMessage = setCFMessageLists(false, 1);
		String[] customFieldsForArgument = setCFMessageLists(true, 1);
		List deviceCustomFields = getMailVariablesAsList(customFieldsForMessage, customFieldsForArgument);

		String[] intfCustomFieldsForMessage = setCFMessageLists(false, 2);
		String[] intfCustomFieldsForArgument = setCFMessageLists(true, 2);
		List intfCustomFields = getMailVariablesAsList(intfCustomFieldsForMessage, intfCustomFieldsForArgument);

		String[] moPropsForDevices = { NmsUtil.GetString("webclient.admin.profiledetails.message.DeviceType"),
				NmsUtil.GetString("webclient.admin.profiledetails.message.IpAddress"),
				NmsUtil.GetString("webclient.admin.profiledetails.message.SnmpEnabled"),
				NmsUtil.GetString("webclient.admin.profiledetails.message.Dependent"),
				NmsUtil.GetString("webclient.admin.profiledetails.message.HarddiskSize"),
				NmsUtil.GetString("webclient.admin.profiledetails.message.Ramsize") }; // last 6 lists are fixed

		List moPropsDeviceList = getMailVariablesAsList(moPropsForDevices, deviceVariables);

		String[] moPropsForInterfaces = { NmsUtil.GetString("webclient.map.actions.ifdescr"), NmsUtil.GetString("webclient.map.actions.displayname"),
				NmsUtil.GetString("webclient.devices.details.ifalias"), NmsUtil.GetString("webclient.devices.details.ifname"),
				NmsUtil.GetString("webclient.admin.profiledetails.message.IpAddress"), NmsUtil.GetString("webclient.devices.intftypes.type"),
				NmsUtil.GetString("webclient.devices.details.index"), NmsUtil.GetString("webclient.devices.details.circuitid"),
				NmsUtil.GetString("webclient.devices.details.inSpeed"), NmsUtil.GetString("webclient.devices.details.outSpeed") };
		List moPropsIntfList = getMailVariablesAsList(moPropsForInterfaces, intfVariables);

		String[] moPropsForMonitors = { NmsUtil.GetString("webclient.admin.profiledetails.message.MonitorName"),
				NmsUtil.GetString("webclient.admin.profiledetails.message.Instance"),
				NmsUtil.GetString("webclient.admin.profiledetails.message.Protocol") };
		List moPropsMonitorsList = getMailVariablesAsList(moPropsForMonitors, monitorVariables);

		/*
		 * Here we lists all message lists and tabs placed as key, value pairs in toRet which is the returned map. It can be listed separately for more tabs by adding as new list to toRet.
		 */

		Map toRet = new HashMap();
		// Server role 1 adds a probe tab with the single probeName token.
		if(NmsUtil.getServerRole() == 1) {
			String[] propsForProbeDetails = { NmsUtil.GetString("webclient.admin.profiledetails.message.ProbeName")};
			List probeDetailsList = getMailVariablesAsList(propsForProbeDetails, probeVariables);
			toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.ProbeProps"), probeDetailsList);
		}
		toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.AlarmVariable"), alarmlist);
		if (isFromTempate) {
			String[] mailVariablesForNFA = { NmsUtil.GetString("webclient.nfa.sourcetype"), NmsUtil.GetString("webclient.nfa.sourcename"), NmsUtil.GetString("webclient.nfa.alertname"),
					NmsUtil.GetString("webclient.nfa.alerttype"), NmsUtil.GetString("webclient.nfa.criteria") };
			// Each value is the label, then ": ", then the token, so the inserted text carries its
			// own caption.
			String[] mailVariablesForNFAArgument = { NmsUtil.GetString("webclient.nfa.sourcetype") + ": " + "$NetFlowField(sourceType)",
					NmsUtil.GetString("webclient.nfa.sourcename") + ": " + "$NetFlowField(sourceName)",
					NmsUtil.GetString("webclient.nfa.alertname") + ": " + "$NetFlowField(alertName)", NmsUtil.GetString("webclient.nfa.alerttype") + ": " + "$NetFlowField(alertType)",
					NmsUtil.GetString("webclient.nfa.criteria") + ": " + "$NetFlowField(criteria)" };
			List mailVariablesForNFAList = getMailVariablesAsList(mailVariablesForNFA, mailVariablesForNFAArgument);

			String[] fwaVariables = { NmsUtil.GetString("webclient.fwa.profileName"), NmsUtil.GetString("webclient.fwa.criteria"), NmsUtil.GetString("webclient.fwa.alertMsg") };
			String[] fwaArguments = { NmsUtil.GetString("webclient.fwa.profileName") + ": " + "$FwaField(profileName)", NmsUtil.GetString("webclient.fwa.criteria") + ": " + "$FwaField(criteria)",
					NmsUtil.GetString("webclient.fwa.alertMsg") + ": " + "$FwaField(alertMsg)" };
			List fwaVarList = getMailVariablesAsList(fwaVariables, fwaArguments);

			// A NetFlow build shows only the NFA tab and an FWA build only the FWA tab; otherwise
			// each tab depends on the user's module visibility.
			if (NmsUtil.isNetFlow) {
				toRet.put(NmsUtil.GetString("webclient.nfa.alarmvariables"), mailVariablesForNFAList);
			} else if (NmsUtil.isFWA) {
				toRet.put(NmsUtil.GetString("webclient.fwa.AlarmVariable"), fwaVarList);
			} else {
				boolean isNFAEnabled = UserUtil.getInstance().isModuleVisible("isNFAVisible");
				if(isNFAEnabled) {
					toRet.put(NmsUtil.GetString("webclient.nfa.alarmvariables"), mailVariablesForNFAList);
				}
				boolean isFWAEnabled = UserUtil.getInstance().isModuleVisible("isFWAVisible");
				if(isFWAEnabled)
				{
					toRet.put(NmsUtil.GetString("webclient.fwa.AlarmVariable"), fwaVarList);
				}
			}

		} else {
			// Without the template flag, the device, monitor, interface and both custom-field tabs
			// are added instead of NFA/FWA.
			toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.DeviceProps"), moPropsDeviceList);
			toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.MonitorProps"), moPropsMonitorsList);
			toRet.put(NmsUtil.GetString("webclient.devices.intftypes.intfProps"), moPropsIntfList);
			toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.CFfordevice"), deviceCustomFields);
			toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.CFforIntf"), intfCustomFields);
		}
		return toRet;
	}

	/**
	 * Builds one Properties per index with "key" and "value"; the length comes from keys, so a
	 * shorter values array throws ArrayIndexOutOfBoundsException and a null element makes put
	 * throw NullPointerException.
	 */
	public List getMailVariablesAsList(String[] keys, String values[]) throws Exception {
		List list = new ArrayList();
		for (int i = 0; i < keys.length; i++) {
			Properties prop = new Properties();
			prop.put("key", keys[i]);
			prop.put("value", values[i]);
			list.add(prop);
		}
		return list;
	}

	/**
	 * Returns either display labels (FIELDNAME through NmsUtil.GetString) or tokens; type 2 uses
	 * the $IntfCustomField prefix.
	 */
	private String[] setCFMessageLists(boolean isArgument, int type) {
		Map customFieldsForDevices = new HashMap();
		String fieldStr = "$CustomField";
		if (type == 2) {
			fieldStr = "$IntfCustomField";
		}
		try {
			// On a query failure the empty map remains, so both arrays come back empty.
			customFieldsForDevices = CustomFieldsDBUtil.getInstance().getAssignedDeviceCFAsProps(new Integer(type));
		} catch (Exception e) {
			e.printStackTrace();
		}
		int toReturnLength = customFieldsForDevices.size();
		String[] associatedCFIDs = new String[customFieldsForDevices.size()];
		int m = 0;
		Iterator itr = customFieldsForDevices.keySet().iterator();
		while (itr.hasNext()) {
			Object key = itr.next();
			Properties nextElement = (Properties) customFieldsForDevices.get(key);
			associatedCFIDs[m++] = (String) nextElement.get("FIELDNAME");
		}
		String[] toRet = new String[toReturnLength];
		if (customFieldsForDevices.size() > 0) {
			if (!isArgument) {
				for (int i = 0; i < toReturnLength; i++) {
					toRet[i] = NmsUtil.GetString(associatedCFIDs[i]);
				}
			} else {
				for (int j = 0; j < toReturnLength; j++) {
					// e.g. FIELDNAME "Rack" gives "$CustomField(Rack)".
					toRet[j] = fieldStr + "(" + associatedCFIDs[j] + ")";
				}
			}
		}
		return toRet;
	}

	/**
	 * Returns a new Properties with each value substituted; values must be Strings, because
	 * getProperty returns null otherwise and Properties rejects null values.
	 */
	public Properties replaceOpmVariables(Properties prop) {
		Properties toRet = new Properties();
		for (Object key : prop.keySet()) {
			String keyVal = key.toString();
			toRet.put(keyVal, replaceOpmVariables(prop.getProperty(keyVal)));
		}
		return toRet;
	}

	public String replaceOpmVariables(String cStr) {
		try {
			// Text without "$" and the test alarm are returned as given.
			if (cStr.contains("$") && !alert.getProperty("ALARMCODE").equals("testCode")) {
				// Alarm tokens are always tried first; each later family runs only when its prefix
				// is present.
				cStr = replaceAlarmVariables(cStr);
				if (cStr.contains("$MonitorField(")) {
					cStr = replaceMonitorVariables(cStr);
				}
				if (cStr.contains("$DeviceField(")) {
					cStr = replaceDeviceVariables(cStr);
				}
				if (cStr.contains("$IntfField(")) {
					cStr = replaceIntfVariables(cStr);
				}
				if (cStr.contains("$CustomField(")) {
					cStr = replaceCustomFieldsForDevices(cStr);
				}
				if (cStr.contains("$IntfCustomField(")) {
					cStr = replaceCustomFieldsForInterfaces(cStr);
				}
				if (cStr.contains("$NetFlowField(")) {
					cStr = NetFlowExtendedUtil.getInstance().replaceMessageWithNFAVariables(cStr, alert);
				}
				if(cStr.contains("$FwaField(")) {
					cStr = FwaAlertUtil.getInstance().replaceMessage(cStr, alert);
				}
			}
		} catch (Exception x) {
			// Any failure stops the remaining steps, and the text is returned as replaced so far.
			NmsLogMgr.NOTIFICATION.log("Exception occured when replaceTheDollarTokens for :: " + cStr + " properties :: " + alert + " cause :: " + x.toString(), 3);
		}
		return cStr;
	}

	private String replaceAlarmVariables(String cStr) {
		for (String alarmVariable : alarmVariables) {
			if (cStr.contains(alarmVariable)) {
				if (alarmVariable.equals("$lastPolledValue")) {
					// Fetched only when the token occurs, since it is computed from the alarm
					// code, event type, poll, entity and source.
					String sLastPolledVal = NotificationHandler.getInstance().getLastPolledValue(alert.getProperty("ALARMCODE"), alert.getProperty("EVENTTYPE"), alert.getProperty("pollid"),
							alert.getProperty("entity"), alert.getProperty("source"));
					if ("".equals(sLastPolledVal)) {
						sLastPolledVal = "-";
					}
					cStr = cStr.replace("$lastPolledValue", sLastPolledVal);
				} else {
					String property = alarmVariable.replace("$", "");
					if (property.equals("alarmid")) {
						property = "id";
					} else if (property.equals("eventType")) {
						property = "EVENTTYPE";
					}
					// A missing alert property gives a null replacement, which makes replace
					// throw; replaceOpmVariables catches it.
					cStr = cStr.replace(alarmVariable, alert.getProperty(property));
				}
			}
		}
		return cStr;
	}

	private String replaceMonitorVariables(String cStr) {
		if (monitorProps != null) {
			for (String monitorVariable : monitorVariables) {
				if (cStr.contains(monitorVariable)) {
					// e.g. "$MonitorField(instance)" becomes the key "instance"; tokens stay
					// unreplaced when monitorProps is null.
					String property = monitorVariable.replace("$MonitorField(", "").replace(")", "");
					cStr = cStr.replace(monitorVariable, monitorProps.getProperty(property));
				}
			}
		}
		return cStr;
	}

	private String replaceDeviceVariables(String cStr) {
		// Device tokens are left untouched when there is no device or its type contains "URL"; a
		// missing type throws.
		if (deviceProps != null && !deviceProps.getProperty("type").contains("URL")) {
			for (String deviceVariable : deviceVariables) {
				if (cStr.contains(deviceVariable)) {
					String property = deviceVariable.replace("$DeviceField(", "").replace(")", "");
					String moVal = deviceProps.getProperty(property);
					if (property.equals("dependent")) {
						// The stored dependent value is shown by its display name.
						moVal = OpManagerDBUtil.getInstance().getDisplayName(moVal);
					}
					cStr = cStr.replace(deviceVariable, moVal);
				}
			}
			// The probe token starts with "$DeviceField(", so it reaches this branch; a missing
			// probeName becomes "".
			if(NmsUtil.getServerRole() == 1) {
				for (String probeVariable : probeVariables) {
						cStr = cStr.replace(probeVariable, deviceProps.getProperty("probeName", ""));
				}
			}
		}
		return cStr;

	}

	private String replaceIntfVariables(String cStr) {
		// Interface tokens remain as written for non-interface alarms, where intfProps stays null.
		if (intfProps != null) {
			for (String intfVariable : intfVariables) {
				if (cStr.contains(intfVariable)) {
					String property = intfVariable.replace("$IntfField(", "").replace(")", "");
					cStr = cStr.replace(intfVariable, intfProps.getProperty(property));
				}
			}
		}
		return cStr;
	}

	private String replaceCustomFieldsForDevices(String cStr) {
		if (customFieldsDeviceProps != null) {
			// Tokens are built from the known field names, so tokens naming other fields stay in
			// the text.
			for (Object field : customFieldsDeviceProps.keySet()) {
				String fieldVariable = "$CustomField(" + field + ")";
				if (cStr.contains(fieldVariable)) {
					cStr = cStr.replace(fieldVariable, customFieldsDeviceProps.getProperty(field.toString()));
				}
			}
		}
		return cStr;
	}

	private String replaceCustomFieldsForInterfaces(String cStr) {
		if (customFieldIntfProps != null) {
			// Interface custom fields are only loaded for IF- and IF_ alarm codes, so other alarms
			// leave these tokens as written.
			for (Object field : customFieldIntfProps.keySet()) {
				String fieldVariable = "$IntfCustomField(" + field + ")";
				if (cStr.contains(fieldVariable)) {
					cStr = cStr.replace(fieldVariable, customFieldIntfProps.getProperty(field.toString()));
				}
			}
		}
		return cStr;
	}
}
