/*
 * Serves POST requests from probes on the central server: each request must pass a server-role
 * check, carry the probeName, probeID and authKey headers, and have its auth key validated before
 * the requestType header picks what happens next. Type "1" carries a serialized PPMObject exchange
 * handled by a per-probe CentralPDMHandler kept in the shared static map
 * CentralPDMHandler.probeHandlers, keyed by probe ID. Type "2" goes to handleStatusRequest, which
 * either stores an uploaded zip under the support directory or passes a serialized status
 * Properties to SUMUtil. An id-1 PPMObject must come before a probe's other PPMObjects, because
 * those later messages look up the handler that the id-1 message registered.
 */
package com.me.opmanager.itomee.fw.sum;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.itomee.fw.sum.pdm.PPMObject;
import com.me.opmanager.itomee.fw.sum.pdm.SUMUtil;
import com.me.opmanager.itomee.fw.sum.pdm.central.CentralPDMHandler;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EEUpgradeServlet extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    	// GET is always refused with 401; only POST does any work.
    	response.sendError(401, "Unauthorised to access.");
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    	// Requests are handled only when the server role is 1; any other role gets 401 and an
    	// error log entry.
    	if(NmsUtil.getServerRole() != 1){
    		response.sendError(401, "Unauthorised product access.");
        	DistributedLogManager.DISTERR.fail("Unauthorised product access for Incoming request from host Name :: "+request.getRemoteHost()+" current Server role :: "+NmsUtil.getServerRole(), null);
            return;
    	}
    	response.setContentType("text/plain");
        // requestType is not among the headers checked here; only these three must be present
        // before authentication.
        if(request.getHeader("probeName") == null || request.getHeader("probeID") == null || request.getHeader("authKey") == null){
        	 response.sendError(401, "Parameters missing");
        	 DistributedLogManager.DISTERR.fail("An Incoming request from host Name :: "+request.getRemoteHost()+"has some parameters missing", null);
             return;
        }
        String probeName = request.getHeader("probeName");
        // A non-numeric probeID throws NumberFormatException here, outside the try block below, so
        // it is not caught by it.
        long probeID = Long.parseLong(request.getHeader("probeID"));
        String authKey = request.getHeader("authKey");
        String requestType = request.getHeader("requestType");
        
        // The key is checked against the numeric probe ID; probeName is used only for logging and
        // for the handler built below.
        boolean isValidRequest =  ProbeAuthenticationHandler.getInstance().validateAuthKey(probeID, authKey);	
        if(!isValidRequest) {
        	response.sendError(401, "Unauthorised to access.");
        	DistributedLogManager.DISTERR.fail("An unauthenicated access by region :: "+probeName+" host Name :: "+request.getRemoteHost(), null);
            return;
        }
        
        DataOutputStream dos = null;
        try
        {
            // Values other than "1" and "2" fall through, and no body is written.
            if (requestType.equals("1")) {
            	PPMObject ppmObject = PPMObject.deSerializeObject(request.getInputStream());
            	int requestId = ppmObject.getId();
            	byte[] responseData = null;
            	// Id 1 opens a session: any handler already stored for this probe ID is closed and
            	// replaced, so the map holds one handler per probe, and the reply is a PPMObject
            	// with id 2.
            	if(requestId == 1){
            		CentralPDMHandler reqHandler = new CentralPDMHandler(request.getRemoteHost(), probeName, probeID);
            		if (CentralPDMHandler.probeHandlers.containsKey(probeID)) {
                        CentralPDMHandler previousHandler = (CentralPDMHandler) CentralPDMHandler.probeHandlers.get(probeID);
                        previousHandler.close();
                    }
            		CentralPDMHandler.probeHandlers.put(probeID, reqHandler);
            		response.setStatus(200);
            		PPMObject sendPPMObject = new PPMObject();
            		sendPPMObject.setId(2);
            		responseData =  PPMObject.serializeObject(sendPPMObject);
            	}else{
            		// Every other id goes to the handler stored by an earlier id-1 message for the
            		// same probe.
            		CentralPDMHandler centralPPMHandler = (CentralPDMHandler) CentralPDMHandler.probeHandlers.get(probeID);
            		responseData = centralPPMHandler.process(ppmObject);
            	}
                // The reply is framed as a 4-byte big-endian length followed by the payload; for
                // example, a 12-byte reply goes out as 00 00 00 0C and then the 12 bytes, and a
                // null reply as a zero length with no payload.
                int length = 0;
                if (responseData != null) {
                    length = responseData.length;
                } else {
                    responseData = new byte[0];
                }
                dos = new DataOutputStream(response.getOutputStream());
                dos.writeInt(length);
                dos.flush();
                dos.write(responseData);
                dos.flush();
            }else if (requestType.equals("2")) {
                handleStatusRequest(request, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private void handleStatusRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    	response.setContentType("text/plain");
    	String contentType = request.getContentType();
        String probeName = request.getHeader("probeName");  
        String fileName = request.getHeader("filename");
        // The upload branch needs the content type to be exactly application/zip and a non-blank
        // filename header; servlet header lookup ignores case, so the sender's fileName header
        // matches.
        if (("application/zip".equals(contentType)) && fileName != null && !fileName.trim().equals("")) {
            String zipFileName = FileConstants.SUPPORT_DIR + File.separator + fileName;
            // Comparing canonical paths rejects names that resolve outside the support directory;
            // for example, "../x.zip" resolves to the parent directory and gets 401.
            String canonicalDestinationfilePath = new File(zipFileName).getCanonicalPath();
            String canonicalDestinationDirPath = new File(FileConstants.SUPPORT_DIR).getCanonicalPath();
            if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                response.sendError(401, "Unauthorised to access.");
                DistributedLogManager.DISTERR.fail("The file name is vulnerable :: "+fileName, null);
                return;
            }
            
            File zipDir = new File(FileConstants.SUPPORT_DIR);
            if (!zipDir.exists()) {
                zipDir.mkdirs();
            }
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                in = request.getInputStream();
                // A file with the same name is overwritten, and the body is copied in chunks of up
                // to 10000 bytes.
                fos = new FileOutputStream(zipFileName); 
                int i;
                byte[] bytes = new byte[10000];
                while ((i = in.read(bytes)) != -1) {
                    fos.write(bytes, 0, i);
                }
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(fos != null){
            		fos.close();
            	}
            	if(in != null){
            		in.close();
            	}
            }
        } else {
        	// Any other request body is read as a serialized Properties with DESCRIPTION, STATUS
        	// and PPMNAME keys; a missing DESCRIPTION becomes an empty string.
        	ITOMObjectInputStream ois = null;
            try {
            	ois = new ITOMObjectInputStream(request.getInputStream());
                ois.setClassName("java.util.Properties");
                Properties statusProp = (Properties) ois.readObject();
                String desc = (statusProp.getProperty("DESCRIPTION") == null) ? "" : statusProp.getProperty("DESCRIPTION");
                int status = (statusProp.getProperty("STATUS") == null) ? null : Integer.parseInt(statusProp.getProperty("STATUS"));
                String ppmName = statusProp.getProperty("PPMNAME");
                // The probe name comes from the request header, not from the Properties.
                SUMUtil.getInstance().updateStatus(probeName, status, desc, ppmName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
