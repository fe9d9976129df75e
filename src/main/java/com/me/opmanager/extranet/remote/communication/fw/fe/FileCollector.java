/*
 * Receives a zip archive that a probe uploads as the POST body, stores it under a per-region
 * directory, and passes the stored file's details to NOCMonitorsDataHandler. Before anything is
 * written, a request passes, in this order, a server-role check, required-header and auth-key
 * checks, a content-type check and two file-name path checks. On non-Windows hosts it also makes
 * the directories leading to the archive folder readable and traversable by all users. A request
 * missing any required header ends in a 401.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileCollector extends HttpServlet 
{

    public FileCollector(){
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only a server whose role value is 1 accepts uploads; any other role gets 401 before the
        // headers are read.
        if(NmsUtil.getServerRole() != 1){
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised product access.");
            DistributedLogManager.archive.fail("Unauthorized product access invoked from host Name :: "+request.getRemoteHost(),null);
            return;
        }
        String contentType = request.getContentType();
        String regionID = request.getHeader("regionID");
        String authKey = request.getHeader("authKey");
        String fileName = request.getHeader("FILENAME");
        // regionID, authKey, FILENAME and the content type must all be present; otherwise control
        // skips to the 401 at the end of the method.
        if(regionID != null && authKey != null && fileName != null && contentType != null) {
            // The region id is URL-decoded before authentication and before it becomes part of the
            // directory path; the file name is used exactly as sent.
            regionID = URLDecoder.decode(regionID, "UTF-8");
            // validateAuthKey returns a Boolean. Comparing it with Boolean.TRUE treats both null
            // and false as a rejection.
            if(!Boolean.TRUE.equals(ProbeAuthenticationHandler.getInstance().validateAuthKey(regionID, authKey))){
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
                DistributedLogManager.archive.fail("Unauthorized Request from host: "+request.getRemoteHost(),null);
                return;
            }

            // The comparison is exact, so a value carrying parameters, such as application/zip
            // followed by a charset, is rejected with 415.
            if(!contentType.equals("application/zip")){
               DistributedLogManager.archive.fail("Unauthorized Content : contentType="+contentType+" from "+request.getRemoteHost(),null);
               response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Content type is not application/zip");
               return;
            }
            
            // First path check: names containing ../ or ..\ are rejected with 403 before any
            // destination path is built.
            if(fileName!=null && (fileName.contains("..\\") || fileName.contains("../")))
           {
            	DistributedLogManager.archive.fail("Archive File Name is Null",null);    
            	response.sendError(HttpServletResponse.SC_FORBIDDEN, "File path is not a valid one");
             	return;
           }
            
           String zipDirName = FileHandler.getFilePath("archivedata"+File.separator+"zip"+File.separator+regionID);
           String zipFileName = zipDirName+File.separator+fileName;

           try
           {
         	  // Second check: both paths are resolved canonically, and the file path must start
         	  // with the directory path plus a separator. Example: directory /d/zip/r1 with name
         	  // a.zip gives /d/zip/r1/a.zip, which passes; a name that resolves outside /d/zip/r1/
         	  // gets 403.
         	  String canonicalDestinationDirPath = new File(zipDirName).getCanonicalPath();
         	  String canonicalDestinationfilePath = new File(zipFileName).getCanonicalPath();
         	  if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) 
         	  {
         		 response.sendError(HttpServletResponse.SC_FORBIDDEN, "File path is not a valid one");
         		 DistributedLogManager.archive.fail("Entry is outside of the target directory: "+zipFileName,null);
         		 return;
         	  }
           }
           catch (Exception e)
           {
         	 DistributedLogManager.archive.fail("Issue with canonical path" + regionID,e);
           }
           DistributedLogManager.archive.log("ARCHIVE RECEIVED : Archive file received  : "+zipFileName+" from probe : "+regionID, 2);

           FileHandler zipDirHandler = new FileHandler(zipDirName);
           // On non-Windows hosts, each existing directory from state down to zip is made readable
           // and executable for all users. The region folder is then created with mkdirs if absent
           // and given the same permissions.
           if(!System.getProperty("os.name").toLowerCase().contains("windows"))
           {
              File f = new File(PureUtils.rootDir + File.separator + "state");
              if (f.exists())
              {
                  f.setReadable(true,false);
                  f.setExecutable(true,false);
              }
              File f1 = new File(PureUtils.rootDir + File.separator + "state" 
                 + File.separator + "archivedata");
              if (f1.exists())
              {
                 f1.setReadable(true,false);
                 f1.setExecutable(true,false);
              }
              File f2 = new File(PureUtils.rootDir + File.separator + "state" 
                 + File.separator + "archivedata" + File.separator + "zip");
              if (f2.exists())
              {
                  f2.setReadable(true,false);
                  f2.setExecutable(true,false);
              }
              File f3 = new File(zipDirName);
              if (!f3.exists())
              {
                 f3.mkdirs();
              }
              if (f3.exists())
              {
                 f3.setReadable(true, false);
                 f3.setExecutable(true, false);
              }
           }
           else if(!zipDirHandler.exists()){
              try {
                  zipDirHandler.mkdirs();
              } catch (Exception ex) {
                  ex.printStackTrace();
              }
            }
           InputStream in = null;
           OutputStream fos = null;
           try{
                in = request.getInputStream();
                fos = new FileHandler(zipFileName).getOutputStream();
                // Copies the body in chunks of up to 10000 bytes, writing only the count each read
                // returned, until read returns -1 at end of stream.
                byte[] bytes = new byte[10000];
                int i;
                while((i = in.read(bytes)) != -1){
                    fos.write(bytes, 0, i);
                }
                
                zipFileName = zipDirName+File.separator+fileName;
                Properties archiveProp = new Properties();
                archiveProp.setProperty("regionID", regionID);
                archiveProp.setProperty("zipFileName", zipFileName);
                archiveProp.setProperty("fileName", fileName);
                // The region id, the full stored path and the bare file name go to
                // NOCMonitorsDataHandler as one Properties object; the return still runs the
                // finally block that closes both streams.
                NOCMonitorsDataHandler.getInstance().setRequest(archiveProp);
                return;
             }
             catch (Exception e){
              DistributedLogManager.archive.fail("Problem while receiving archive data from probe : "+regionID,e);
              // On a failure during the copy, the partly written file is closed and deleted, and
              // the client gets 500.
              if(fos != null){
                 fos.close();
                 new File(zipFileName).delete();
              }
              response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Problem while receiving the archive");
              return;
              }
              finally{
                if(fos != null){
                   fos.flush();
                   fos.close();
                }
                if(in != null){
                    in.close();
                }
              }  
             }
        // Reached only when a required header is missing, because every branch inside the header
        // check returns.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
        DistributedLogManager.archive.fail("Unauthorized Request from host: "+request.getRemoteHost(),null);


    }
}
