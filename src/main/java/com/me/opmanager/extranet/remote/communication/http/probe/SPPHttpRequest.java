/*
 * Exchanges serialized DataObject messages with a remote server over HTTP and uploads archive
 * files to it. initialize must run before write, read or postArchives, because it builds the two
 * URL strings those methods connect to. Each request goes through openConnection, which adds the
 * regionID header, then adds an authKey header. Responses are read fully into memory by
 * readBytesFromStream before being deserialized. write, read and postArchives refuse to run once
 * SPPRegionalSession.isUpgradeFailed is set; checkWebServerConnection does not check it.
 */
package com.me.opmanager.extranet.remote.communication.http.probe;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Element;

public class SPPHttpRequest implements SPPRegionalCommIfc {

	private String normalServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener";
	private String archiveServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector";

	private String serverAddress = null;
	private int serverPort = -1;

	/**
	 * Both URL strings stay null until formReqURL and formArchiveURL run.
	 */
	private String normalUrlStr = null;
	private String archiveURLStr = null;

	public SPPHttpRequest(String serverAddress, int port) {
		this.serverAddress = serverAddress;
		this.serverPort = port;
	}

	public boolean initialize(Properties params) throws CommunicationException {
		formReqURL();
		formArchiveURL();
		return true;
	}

	/**
	 * Enables both input and output so callers can POST a body and read a reply on the same
	 * connection.
	 */
	private HttpURLConnection openConnection(String urlStr) throws Exception {
		URL urlObj = new URL(null, urlStr, new DefaultURLStreamHandlerFactory().createURLStreamHandler("http"));
		HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		// The region ID is URL-encoded as UTF-8 so it can travel safely as a header value.
		connection.setRequestProperty("regionID", URLEncoder.encode(NOCServerCommAPI.getInstance().getRegionID(), "UTF-8"));
		return connection;
	}

	/**
	 * POSTs the serialized DataObject with method header "Post" and returns the DataObject sent
	 * back, or null when the reply body is empty.
	 */
	public DataObject write(DataObject dataObject) throws CommunicationException {
		if (SPPRegionalSession.isUpgradeFailed) {
			throw new CommunicationException("Last Upgrade got failed so communication blocked");
		}
		// A missing key is filled in on the caller's object itself, so the change is visible after
		// the call returns.
		if (dataObject.getAuthKey() == null) {
			dataObject.setAuthKey(DistributedProbeUtil.getAuthKey());
		}
		String key = dataObject.getAuthKey();
		DataObject dataObj = null;
		InputStream res = null;
		ObjectOutputStream oos = null;
		ITOMObjectInputStream ois = null;
		ByteArrayInputStream bis = null;
		HttpURLConnection connection = null;
		try {
			connection = openConnection(normalUrlStr);
			if (connection == null) {
				return null;
			}
			connection.setRequestMethod("POST");
			if (key != null) {
				connection.setRequestProperty("authKey", key);
			}
			connection.setRequestProperty("method", "Post");
			oos = new ObjectOutputStream(connection.getOutputStream());
			oos.writeObject(dataObject);
			oos.flush();
			oos.close();
			// Asking for the input stream sends the request; HttpURLConnection throws here on an
			// error status, and the catch below rewraps that as a CommunicationException.
			res = connection.getInputStream();

			// A reply marked STANDBY is turned into a failure even though the HTTP call succeeded.
			if (connection.getHeaderField("SERVER_ROLE") != null && connection.getHeaderField("SERVER_ROLE").equals("STANDBY")) {
				throw new Exception("Server in standby mode");
			}
			byte[] byteArray = readBytesFromStream(res);
			if (byteArray != null) {
				bis = new ByteArrayInputStream(byteArray);
				ois = new ITOMObjectInputStream(bis);
				ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
				dataObj = (DataObject) ois.readObject();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommunicationException(ex.toString());
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				closeConnection(connection);
			} catch (Exception ex1) {
			}
		}
		return dataObj;
	}

	/**
	 * Streams a file from the archive folder to the collector servlet, using the file's name as
	 * the FILENAME header; returns true once the server has answered.
	 */
	public boolean postArchives(File archiveFile) throws CommunicationException {
		if (SPPRegionalSession.isUpgradeFailed) {
			throw new CommunicationException("Last Upgrade got failed so communication blocked");
		}
		HttpURLConnection connection = null;
		BufferedOutputStream bos = null;
		InputStream fis = null;
		try {

			connection = openConnection(archiveURLStr);
			if (connection == null) {
				return false;
			}

			// Specify the output fields and the method
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type", "application/zip");
			connection.setRequestProperty("FILENAME", archiveFile.getName());
			connection.setRequestProperty("authKey", DistributedProbeUtil.getAuthKey());

			// This bounds only connection setup; no read timeout is set.
			connection.setConnectTimeout(60000); // 1 minute time out

			bos = new BufferedOutputStream(connection.getOutputStream());
			// Read the archive bytes in buffer
			String fileName = FileHandler.getFilePath("communication/archivedata/archives/" + archiveFile.getName());
			FileHandler archiveFileHandle = new FileHandler(fileName);
			fis = archiveFileHandle.getInputStream();
			byte bytes[] = null;
			// The buffer size is taken from the handle's length for storage type 2 and from
			// available() otherwise. With an empty buffer the loop below never runs and no body
			// bytes are sent.
			if (FileHandler.getFileStorageType() == 2) {
				bytes = new byte[(int) archiveFileHandle.length()];
			} else {
				bytes = new byte[fis.available()];
			}
			int i = 0;
			while (bytes.length > 0 && (i = fis.read(bytes)) != -1) {
				bos.write(bytes, 0, i);
			}
			// Send the data
			bos.flush();

			// Get the response
			InputStream in = connection.getInputStream();
			// The reply body is not inspected; opening the stream only makes sure the server
			// processed the upload without an error status.
			in.close();
		} catch (Exception ex) {
			throw new CommunicationException(ex.toString());
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
				if (fis != null) {
					fis.close();
				}
				closeConnection(connection);
			} catch (Exception ex1) {
			}
		}
		return true;

	}

	/**
	 * Polls the server with method header "Get" and no request body, so the servlet tells the two
	 * kinds of request apart by that header rather than by the HTTP verb.
	 */
	public DataObject read() throws CommunicationException {
		if (SPPRegionalSession.isUpgradeFailed) {
			throw new CommunicationException("Last Upgrade got failed so communication blocked");
		}
		DataObject dataObject = null;
		HttpURLConnection connection = null;
		InputStream res = null;
		ITOMObjectInputStream ois = null;
		ByteArrayInputStream bis = null;
		try {
			connection = openConnection(normalUrlStr);
			if (connection == null) {
				return null;
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("method", "Get");
			connection.setRequestProperty("authKey", DistributedProbeUtil.getAuthKey());

			res = connection.getInputStream();
			byte[] byteArray = readBytesFromStream(res);
			if (byteArray != null) {
				bis = new ByteArrayInputStream(byteArray);
				ois = new ITOMObjectInputStream(bis);
				ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
				dataObject = (DataObject) ois.readObject();
			}
		} catch (Exception e) {
			throw new CommunicationException(e.toString());
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				closeConnection(connection);
			} catch (Exception ex1) {
			}
		}
		return dataObject;
	}

	/**
	 * Test-sends dObj and reports the result as Properties instead of throwing. An empty result
	 * means the server is reachable. Otherwise "errMsg" holds serverType, a colon and a localized
	 * message, and "exception" holds the cause when one was thrown.
	 */
	public Properties checkWebServerConnection(DataObject dObj, String serverType) {
		Properties toRet = new Properties();
		ITOMObjectInputStream ois = null;
		ObjectOutputStream oos = null;
		HttpURLConnection connection = null;
		DataObject dataObj = null;
		try {
			// Rebuilds the request URL itself, so this check works even if initialize has not been
			// called.
			formReqURL();
			connection = openConnection(normalUrlStr);
			if (connection == null) {
				return null;
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("authKey", DistributedProbeUtil.getAuthKey());
			connection.setRequestProperty("method", "Post");
			oos = new ObjectOutputStream(connection.getOutputStream());
			oos.writeObject(dObj);
			oos.flush();

			InputStream res = connection.getInputStream();

			if (connection.getHeaderField("SERVER_ROLE") != null && connection.getHeaderField("SERVER_ROLE").equals("STANDBY")) {
				throw new Exception("Server in standby mode");
			}
			byte[] byteArray = readBytesFromStream(res);
			if (byteArray != null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
				ois = new ITOMObjectInputStream(bis);
				ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
				dataObj = (DataObject) ois.readObject();
			}
			// The server's answer counts as valid only if the first child element of its data has
			// isValidProbe="true". A missing attribute or "false" gives the unreachable message,
			// and so does an empty reply.
			if (dataObj != null) {
				Element root = dataObj.getElementData();
				Element ele = XmlParseUtil.getFirstChild(root);
				String isValidProbe = ele.getAttribute("isValidProbe");
				if (!"true".equals(isValidProbe)) {
					toRet.put("errMsg", serverType + ":" + NmsUtil.GetString("webclient.settings.probe.unreachable"));
				}
			} else {
				toRet.put("errMsg", serverType + ":" + NmsUtil.GetString("webclient.settings.probe.unreachable"));
			}
		} catch (UnknownHostException une) {
			toRet.put("errMsg", serverType + ":" + NmsUtil.GetString("UnableToStartMessage_inetaddress_not_resolved"));
			toRet.put("exception", une);
			une.printStackTrace();
		} catch (Exception ex) {
			toRet.put("errMsg", serverType + ":" + NmsUtil.GetString("webclient.settings.probe.unreachable"));
			toRet.put("exception", ex);
			ex.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (Exception ex1) {
			}
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (Exception ex1) {
			}
			// Each resource is closed in its own try, so a failure closing one does not stop the
			// others from being closed.
			try {
				closeConnection(connection);
			} catch (Exception ex1) {
			}
		}
		return toRet;
	}

	public void shutdown() throws CommunicationException {
	}

	private void closeConnection(HttpURLConnection connection) {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * formArchiveURL follows the same pattern, but with the archive servlet path.
	 */
	private void formReqURL() throws CommunicationException {
		// building Request URL
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("http://");
			sb.append(serverAddress);
			sb.append(":");
			sb.append(serverPort);
			sb.append(normalServlet);
		} catch (Exception e) {
			throw new CommunicationException(e.getMessage());
		}
		normalUrlStr = sb.toString();
	}

	private void formArchiveURL() throws CommunicationException {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("http://");
			sb.append(serverAddress);
			sb.append(":");
			sb.append(serverPort);
			sb.append(archiveServlet);
		} catch (Exception e) {
			throw new CommunicationException(e.getMessage());
		}
		archiveURLStr = sb.toString();
	}

	private void readAndWriteTheIS(InputStream is) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			br.close();
		} catch (Exception ex) {
			System.err.println("Exception while reading the XML " + ex);
		}
	}

	/**
	 * Reads until end of stream, one byte at a time, boxing each byte into a list, then copies the
	 * list into an array. Returns null for an empty stream, so callers treat "no body" as "no
	 * DataObject".
	 */
	private byte[] readBytesFromStream(InputStream is) throws CommunicationException {
		ArrayList byteList = new ArrayList();
		byte[] bytes = null;
		try {
			int c = 0;
			while ((c = is.read()) != -1) {
				byteList.add(new Byte((byte) c));
			}
			if (byteList.isEmpty()) {
				return null;
			}
			int size = byteList.size();
			bytes = new byte[size];
			for (int i = 0; i < size; i++) {
				bytes[i] = ((Byte) (byteList.get(i))).byteValue();
			}
			return bytes;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommunicationException(ex.toString());
		}
	}

}
