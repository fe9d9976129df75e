/*
 * Carries a probe's traffic to a central server over HTTPS. It posts serialized DataObject
 * requests to a listener servlet, uploads zip archives to a file-collector servlet and runs a
 * connectivity check. Both URLs are built from the address and port given to the constructor.
 * initialize must run before write, read or postArchives, which use those URLs. Each call opens
 * its own connection with a regionID header and disconnects it in finally. The three transfer
 * methods throw while the session's upgrade-failed flag is set, and responses are buffered whole
 * and then deserialized as a DataObject.
 */
package com.me.opmanager.extranet.remote.communication.https.probe;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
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
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.w3c.dom.Element;

public class SPPHttpsRequest implements SPPRegionalCommIfc {

	private String normalServlet="/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener";
	private String archiveServlet="/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector";

	private String serverAddress=null;
	private int serverPort=-1;
	
	/**
	 * Both stay null until initialize builds them; checkWebServerConnection rebuilds only the
	 * normal one.
	 */
	private String normalUrlStr=null;
	private String archiveURLStr=null;
	
	
	public SPPHttpsRequest(String serverAddress, int port ) {				
		this.serverAddress=serverAddress;			
		this.serverPort=port;				
	}

	/**
	 * The params argument is not read; the result is always true, and URL-building failures
	 * surface as CommunicationException.
	 */
	public boolean initialize(Properties params) throws CommunicationException{
		// check whole URL is formed properly.
		formReqURL();
		formArchiveURL();
		return true;
	}

	private HttpsURLConnection openConnection(String urlStr) throws Exception {
            // The handler is passed explicitly, so the connection uses the handler from
            // DefaultURLStreamHandlerFactory for https.
            URL urlObj = new URL(null, urlStr, new DefaultURLStreamHandlerFactory().createURLStreamHandler("https"));
            HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Header values must be plain text, so the region ID is URL-encoded as UTF-8 before it
            // is sent with every request.
            connection.setRequestProperty("regionID", URLEncoder.encode(NOCServerCommAPI.getInstance().getRegionID(),"UTF-8"));
            return connection;
	}

	/**
	 * Sends the data object to the central server and returns the
	 * data object received in response.
	 * @param dataObject the data object to be sent to the Central Server
	 * @return the response data object, null if none was received
	 */
	public DataObject write(DataObject dataObject) throws CommunicationException {
		if(SPPRegionalSession.isUpgradeFailed){
			throw new CommunicationException("Last Upgrade got failed so communication blocked");
		}
		// A missing key is filled in on the caller's object itself, so it is also serialized with
		// the request body.
		if(dataObject.getAuthKey()==null){
			dataObject.setAuthKey(DistributedProbeUtil.getAuthKey());			
		}
		String key=dataObject.getAuthKey();
		DataObject dataObj = null;		
		ITOMObjectInputStream ois = null;
		HttpsURLConnection connection = null;
		try{						
			connection = openConnection(normalUrlStr);
			if(connection == null){				
				return null; 
			}
			connection.setRequestMethod("POST");		/* Setting the Request Method Type */
			// The header is sent only when a key exists, since getAuthKey may still yield null.
			if (key != null) {
				connection.setRequestProperty("authKey",key);
			}
			// Both write and read use HTTP POST on the same servlet; this header, "Post" here and
			// "Get" in read, tells them apart.
			connection.setRequestProperty("method","Post");

			/** Call writeObject() to send the dataObject to the server */
			ObjectOutputStream oos = new ObjectOutputStream(connection.getOutputStream());
			oos.writeObject(dataObject);
			// Flushing and closing the object stream finishes the request body before
			// getInputStream sends the request and waits for the reply.
			oos.flush();
			oos.close();
			oos = null;
			
			InputStream res = connection.getInputStream();
			// A reply from a server reporting role STANDBY is rejected; the exception is rewrapped
			// as CommunicationException below.
			if((connection.getHeaderField("SERVER_ROLE") != null) && (connection.getHeaderField("SERVER_ROLE").equals("STANDBY"))){
				throw new Exception("Server in standby mode");
			}
			byte[] byteArray = readBytesFromStream(res);
			// An empty reply body yields null from readBytesFromStream, so write then returns
			// null.
			if(byteArray != null){				
				try
				{
					ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);					
					ois = new ITOMObjectInputStream(bis);
					ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
					dataObj = (DataObject) ois.readObject();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}catch (Exception ex) {
			// Only the exception's toString text is kept; the original cause is not attached.
			throw new CommunicationException(ex.toString());
		} finally {
			// Errors while closing are swallowed so they cannot mask the result or the exception
			// already thrown.
			try {
			     if(ois != null){
			    	ois.close();
			    	ois = null;
			     }
				closeConnection(connection);
				connection = null;
			} catch (Exception e) {
			}
		}		
		return dataObj;
	}
		
	/**
	 * Sends the archive file read as bytes to the central server using HTTPS
	 *
	 */
	public boolean postArchives(File archiveFile) throws CommunicationException
	{
		if(SPPRegionalSession.isUpgradeFailed){
			throw new CommunicationException("Last Upgrade got failed so communication blocked");
		}
		HttpsURLConnection connection = null;
		BufferedOutputStream bos = null;
		InputStream fis = null;
		try {			
			connection = openConnection(archiveURLStr);
			if(connection == null){				
				return false; 
			}

			connection.setDoOutput(true);
			connection.setRequestMethod("POST");		
			connection.setRequestProperty("Content-Type", "application/zip");
			connection.setRequestProperty("FILENAME", archiveFile.getName());
			// Unlike write, the upload always takes its key from DistributedProbeUtil.
			connection.setRequestProperty("authKey", DistributedProbeUtil.getAuthKey());
			// Only the connect timeout is limited, to 60 seconds; no read timeout is set.
			connection.setConnectTimeout(60000);
			//Once connection is established send files as bytes 
			bos = new BufferedOutputStream(connection.getOutputStream());
			// Only the name of archiveFile is used; the bytes come from that name under the
			// archives directory of FileHandler's storage.
			String fileName = FileHandler.getFilePath("communication/archivedata/archives/" + archiveFile.getName());
			FileHandler archiveFileHandle = new FileHandler(fileName);
			fis = archiveFileHandle.getInputStream();
			byte[] bytes = null;
			// With storage type 2 the buffer is sized to the whole file, so a 5000-byte file gets
			// a 5000-byte buffer and is sent in one read. Otherwise the buffer is sized by
			// available() and the loop repeats until read returns -1.
			if(FileHandler.getFileStorageType()==2) {
				bytes = new byte[(int)archiveFileHandle.length()];
			}
			else {
				bytes = new byte[fis.available()];
			}
			int len=0;
			// A zero-length buffer skips the loop, because reading into an empty array returns 0
			// rather than -1 and would never end.
			while(bytes.length > 0 && (len = fis.read(bytes)) != -1)
			{
				bos.write(bytes, 0, len);			
			}
			bos.flush();

			//Get response from the server
			InputStream in  = connection.getInputStream();			
			in.close();
			in = null;
		}catch (Exception  ex) {
			throw new CommunicationException(ex.toString());
		}finally {
			try {
				if(bos!=null)
					bos.close();
				if(fis!=null) {
					fis.close();
					fis = null;
				}
				closeConnection(connection);
				connection = null;
				bos = null;
			} catch (Exception e) {
			}
		}		
		// Reached only when no exception occurred.
		return true;
	}

	/**
	 * No body is written; the request carries only headers, with method set to "Get", and the
	 * reply is deserialized like write's.
	 */
	public DataObject read () throws CommunicationException	{
		if(SPPRegionalSession.isUpgradeFailed){
			throw new CommunicationException("Last Upgrade got failed so communication blocked");
		}
		DataObject dataObject=null;
		HttpsURLConnection connection = null;
		ITOMObjectInputStream ois = null;
		try {
			connection = openConnection(normalUrlStr);
			if(connection == null){				
				return null; 
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("method","Get");
			connection.setRequestProperty("authKey", DistributedProbeUtil.getAuthKey());
			connection.setConnectTimeout(60000);
			
			InputStream res = connection.getInputStream();
			byte[] byteArray = readBytesFromStream(res);
			// Deserialization errors here propagate and become CommunicationException.
			if(byteArray != null) {				
				ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
				ois = new ITOMObjectInputStream(bis);
				ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
				dataObject = (DataObject) ois.readObject();
			}
		}catch (Exception e) {
			throw new CommunicationException(e.toString());
		}finally {
			try {
			     if(ois != null){
						ois.close();
						ois = null;
				 }
				closeConnection(connection);
				connection = null;
			} catch (Exception e) {
			}
		}
		return dataObject;
	}
	
	
	/**
	 * Each call already disconnects its own connection, so nothing is held between calls.
	 */
	public void shutdown() throws CommunicationException{
	}

	
	/**
	 * Returns an empty Properties on success, or errMsg (plus exception when one was thrown) on
	 * failure. It catches its own exceptions and returns null only if openConnection gives null.
	 */
	public Properties checkWebServerConnection(DataObject dObj, String serverType){
		Properties toRet = new Properties();
		ITOMObjectInputStream ois = null;
		ObjectOutputStream oos = null;
		HttpsURLConnection connection = null;
		DataObject dataObj = null;
		String centralUrl = "https://"+serverAddress+":"+serverPort;
		try {
			// The server's certificate is trusted before connecting; a failure here is only
			// printed, and the handshake may then fail below.
			OPMCertificateManager.getInstance().trustCertificateFromURL(centralUrl,true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try{			
			// Rebuilding the URL lets this check run before initialize.
			formReqURL();					
			connection = openConnection(normalUrlStr);
			if(connection == null)
				return null; 
			connection.setRequestMethod("POST");		/* Setting the Request Method Type */
			connection.setRequestProperty("authKey", DistributedProbeUtil.getAuthKey());
			connection.setRequestProperty("method","Post");
			oos = new ObjectOutputStream(connection.getOutputStream());
			oos.writeObject(dObj);
			oos.flush();
			InputStream res = connection.getInputStream();
			if((connection.getHeaderField("SERVER_ROLE") != null) && (connection.getHeaderField("SERVER_ROLE").equals("STANDBY"))){
				throw new Exception("Server in standby mode");
			}
			byte[] byteArray = readBytesFromStream(res);
			if(byteArray != null) {				
				ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
				ois = new ITOMObjectInputStream(bis);
				ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
				dataObj = (DataObject) ois.readObject();
			}
			// The probe counts as valid only if the first child of the reply's root element has
			// isValidProbe exactly "true". A missing attribute reads as an empty string and gives
			// the unreachable message, as does an empty reply.
			if(dataObj != null){
				Element root = dataObj.getElementData();
				Element ele = XmlParseUtil.getFirstChild(root);
				String isValidProbe=(ele.getAttribute("isValidProbe"));				
				if(!"true".equals(isValidProbe)){					
					// Messages are prefixed with the server type and a colon, as in serverType ":"
					// message.
					toRet.put("errMsg",serverType+":"+NmsUtil.GetString("webclient.settings.probe.unreachable")); /*No I18N*/
				}
			}
			else{
			    toRet.put("errMsg",serverType+":"+NmsUtil.GetString("webclient.settings.probe.unreachable"));  /*No I18N*/
			}
						
		} catch (UnknownHostException ex) {
			toRet.put("errMsg",serverType+":"+NmsUtil.GetString("UnableToStartMessage_inetaddress_not_resolved"));  /*No I18N*/
			toRet.put("exception",ex);
			ex.printStackTrace(); //No I18N
		}catch (SSLHandshakeException ex) {
			toRet.put("errMsg",serverType+":"+NmsUtil.GetString("webclient.settings.probe.certissue"));  /*No I18N*/
			toRet.put("exception",ex);
			ex.printStackTrace(); //No I18N
		}catch (Exception ex) {
			toRet.put("errMsg",serverType+":"+NmsUtil.GetString("webclient.settings.probe.unreachable"));  /*No I18N*/
			toRet.put("exception",ex);
			ex.printStackTrace(); //No I18N
		}finally{
			try {
				if(ois != null){
					ois.close();
					ois = null;
				}
			} catch (Exception ex1) {
				//ignore
			}
			try {
				if(oos != null){
					oos.close();
					oos = null;
				}
			} catch (Exception ex1) {
				//ignore
			}
			try {
				closeConnection(connection);
				connection = null;
			} catch (Exception ex1) {
				//ignore
			}
		}		
		return toRet;
	}
	
	
	private void closeConnection(HttpsURLConnection connection){				
		if(connection != null){			
			connection.disconnect();
			// Clearing the parameter affects only this local copy; callers clear their own
			// reference.
			connection = null;  
		}
	}
	
	private void formReqURL() throws CommunicationException {		
		StringBuffer sb = new StringBuffer();
		try{
			sb.append("https://");
			sb.append(serverAddress );
			sb.append(":");
			sb.append(serverPort);

			sb.append(normalServlet);
		}catch (Exception e){
			throw new CommunicationException(e.getMessage());			
		}
		normalUrlStr=sb.toString();
	}
	
	private void formArchiveURL() throws CommunicationException {		
		StringBuffer sb = new StringBuffer();
		try{
			sb.append("https://");
			sb.append(serverAddress );
			sb.append(":");
			sb.append(serverPort);
			sb.append(archiveServlet);
		}catch (Exception e){
			throw new CommunicationException(e.getMessage());			
		}
		archiveURLStr=sb.toString();
	}
	
	/**
	 * Create a byte array and store the bytes received from the InputStream.
	 * @param is
	 * @return byte array containing the bytes from the InputStream, null if none were received.
	 * @throws CommunicationException if the InputStream cannot be read
	 */
	private byte[] readBytesFromStream( InputStream is ) throws CommunicationException {		
		// Reads one byte at a time until end of stream, boxing each into the list, so a 3-byte
		// body becomes a 3-element list and then a 3-byte array.
		int c;
		ArrayList byteList =  new ArrayList();
		try{
			while( (c = is.read()) != -1) {
				byteList.add(new Byte((byte)c));
				}
		} catch(Exception ex){
			ex.printStackTrace();
			throw new CommunicationException(ex.toString());
		}
		// Null rather than an empty array is what callers test to detect a reply with no body.
		if( byteList.isEmpty() ){
			return null;
		}
		final int size = byteList.size();
		final byte[] bytes = new byte[size];
		for(int i = 0; i<size;i++) {
			bytes[i] = ((Byte) byteList.get(i)).byteValue();
		}
		return bytes;
	}

	private void readAndWriteTheIS(InputStream is){		
		BufferedReader br = null;
		try{
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			br.close();
		}catch (Exception ex){
			System.err.println("Exception while reading the XML "+ex);
		}		
	}

}
