/*
 * Servlet through which a probe exchanges serialized DataObject messages with this server over
 * POST. After the role, standby, initialization and auth-key checks, a request whose method header
 * is Get receives the data waiting for its region, and that region's buffer is then deleted. For
 * any other method value, the body is read as a DataObject and passed to SPPRegionalCommBE, and
 * any reply is written back. GET requests are always refused with 401.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.rmi.RemoteException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegionalListener extends HttpServlet{
    
    public RegionalListener(){
    }

    public void doPost(HttpServletRequest servReq,HttpServletResponse servResp) throws ServletException,IOException{
        // Any server role other than 1 gets 401 before the request is examined.
        if(NmsUtil.getServerRole() != 1){
            servResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised product access.");
            DistributedLogManager.DISTERR.fail("Unauthorised product access for Incoming request from host Name :: "+servReq.getRemoteHost(),null);
            return;
        }
        servResp.setContentType("text/plain");
        NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
        // In STANDBY mode the response gets a SERVER_ROLE header of STANDBY, and the request fails
        // with a ServletException rather than an explicit error status.
        if(FailOverUtil.getServerMode().equals("STANDBY")){
            servResp.setHeader("SERVER_ROLE","STANDBY");
            throw new ServletException("Server in Standby mode");
        }
        
        if(!NmsWrapperUtil.isServerInitialized()){
             throw new ServletException("This is not a NOC Server, please configure your NOC Server Properly");
        }
        String regionID = servReq.getHeader("regionID");
        String authKey = servReq.getHeader("authKey");
        String method = servReq.getHeader("method");
        // All three headers are required; if any is missing the request gets 401 with "Parameters
        // missing".
        if(regionID != null && method != null && authKey!=null){
            regionID = URLDecoder.decode(regionID, "UTF-8");
            // The null check must come before !isValidRequest, because that negation unboxes the
            // Boolean and would throw on null. Null gets 403, false gets 401, and only true
            // continues.
            Boolean isValidRequest=ProbeAuthenticationHandler.getInstance().validateAuthKey(regionID, authKey);
            if(isValidRequest==null){
                DistributedLogManager.DISTERR.fail("The region ::" +regionID + " is accessing the central with wrong key", null);
                servResp.sendError(HttpServletResponse.SC_FORBIDDEN, "Probe already exists");
                return;
            }
            if(!isValidRequest){
                servResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
                DistributedLogManager.DISTERR.fail("An unauthenicated access by region ::" +regionID + " host Name :: "+servReq.getRemoteHost(),null);
                return;
            }
            // The comparison is case-sensitive: only the exact value Get takes the read path, and
            // any other value, including GET, is handled as an upload.
            if("Get".equals(method)){
                handleReadOperation(servReq, servResp);
                return;
            }
        }
        else{
            servResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Parameters missing");
            DistributedLogManager.DISTERR.fail("An Incoming request from host Name :: "+servReq.getRemoteHost() +"has some parameters missing",null);
            return;
        }
        ITOMObjectInputStream ois = null;
        ObjectOutputStream oos = null;
        try{
            ois =  new ITOMObjectInputStream(servReq.getInputStream());
            // The expected class name is set on the stream before readObject. Any object that is
            // not a DataObject fails the cast and ends in the generic ServletException below.
            ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
            DataObject dataObject = (DataObject) ois.readObject();
            SPPRegionalCommAPI commApi = SPPRegionalCommBE.getInstance();
            // Counts the incoming message for the region under its notification type, converted to
            // a string, before the message is handed on.
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID,dataObject.getNotificationType()+"");
            DataObject dataObj = commApi.transferDataToNOC(dataObject,regionID);
            // A null reply leaves the response body empty; a non-null reply is written as one
            // serialized object.
            if(dataObj != null){
                oos = new ObjectOutputStream(servResp.getOutputStream());
                oos.writeObject(dataObj);
                oos.flush();
                oos.close();
            }
        }
        catch (RemoteException ce){
            DistributedLogManager.DISTERR.fail("RemoteException while sending data from the Central Server",null);
            throw new ServletException("RemoteException while sending data from the Central Server");
        }
        catch(Exception ex){
            ex.printStackTrace();
            DistributedLogManager.DISTERR.fail("Exception in RegionalListener servlet while sending the data from the Central Server : "+ex.getMessage(),null);
            throw new ServletException("Exception in RegionalListener servlet while receiving the data from the DMS");
        }
        finally{
            // The streams are closed here again so they are also released on the error paths; a
            // failure while closing is printed and ignored.
            if(ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Every GET request is refused with 401.
     */
    public void doGet(HttpServletRequest req,HttpServletResponse res) throws IOException,ServletException{
        res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
    }
    
    /**
     * Fetches the pending data for the region and calls deleteBuffer only after that data has been
     * written and the stream closed without error, so deleteBuffer is skipped when the write
     * fails.
     */
    private void handleReadOperation(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException{
        SPPRegionalCommAPI commApi = SPPRegionalCommBE.getInstance();
        DataObject dataObject=null;
        String regionID=null;
        try{
            // Reads and decodes the region id from the header again instead of taking it as a
            // parameter.
            regionID=URLDecoder.decode(servReq.getHeader("regionID"), "UTF-8");
            dataObject = commApi.transferDataToReg(regionID);
        }
        catch (RemoteException ce){
            DistributedLogManager.DISTERR.fail("RemoteException while receiving data to the Central Server",null);
            throw new ServletException("RemoteException while receiving data to the Central Server");
        }
        catch (Exception ce){
            DistributedLogManager.DISTERR.fail("Exception while receiving data to the Central Server",null);
            throw new ServletException("Exception while receiving data to the Central Server");
        }
        // When there is no data, nothing is written and the response body stays empty.
        if(dataObject != null){
            ObjectOutputStream oos = null;
            try{
                oos = new ObjectOutputStream(servResp.getOutputStream());
                oos.writeObject(dataObject);
                oos.flush();
                oos.close();
                commApi.deleteBuffer(regionID);
            }
            catch (Exception e){
                DistributedLogManager.DISTERR.fail("Connection Closed before the data has been written",e);
            }
            finally{
                if(oos != null) {
                    try {
                        oos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
    }
}
