/*
 * Holds the probe side of the exchange with the central server as a lazily created singleton. init
 * stores the central host, port, protocol and probe credentials and sets the shared logger, so it
 * has to run before sendDataToCentral, getConnection or getPPMName, which read those fields.
 * getConnection builds an authenticated POST connection, through a proxy when a proxy properties
 * file exists, and sendDataToCentral uses it to send either a Java-serialized object or a zip file
 * as requestType "2" to /servlet/EEUpgradeServlet. The rest are file helpers: zipping a list of
 * paths, listing files whose names match a regex, and finding a downloaded .ppm by its size and
 * checksum.
 */
package com.me.opmanager.itomee.fw.sum;

import com.me.opmanager.itomee.fw.sum.pdm.SUMUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class RegionalSUMUtil {
	
	private static RegionalSUMUtil utilObject = null;
	private String centralHost;
	private String centralProtocol;
	private String probeName;
	private String authKey;
	private String probeID;
	private int centralPort;	
	private static Logger logger = null;

    /**
     * Synchronized, so threads calling at the same time get the same instance.
     */
    public static synchronized RegionalSUMUtil getInstance() {
        return (utilObject = utilObject == null ? new RegionalSUMUtil() : utilObject);
    }

    public void init(Properties initProps) throws Exception {
    	centralHost = (String)initProps.get("centralHost");
    	// centralPort must be stored as an Integer object, because a String value fails this cast
    	// with ClassCastException; probeID stays a String because it is sent as a header.
    	centralPort = (Integer)initProps.get("centralPort");
    	centralProtocol = (String)initProps.get("centralProtocol");
    	authKey = (String)initProps.get("authKey");
    	probeName = (String)initProps.get("probeName");
    	probeID = (String)initProps.get("probeID");
    	// The logger is static, so each init call replaces it for every user of the class.
    	setLogger((String)initProps.get("loggerName"));
    }   
    
    private void setLogger(String loggerName) {
        RegionalSUMUtil.logger = Logger.getLogger(loggerName);
        RegionalSUMUtil.logger.info("SUMUtil class initilaized successfully");

    }
    
    /**
     * Each source becomes an entry named by its base name only, so two paths with the same file
     * name give a duplicate entry; ZipOutputStream rejects that with ZipException, which is caught
     * and printed.
     */
    public void zipFiles(List filesTobeZipped, String zipFileName) {
    	File f = new File(zipFileName);
    	if(f.exists()){
    		f.delete(); //If file already there Delete it first
    	}
    	FileOutputStream fos = null;
    	FileInputStream fis = null; 
    	try
        {
            byte[] buffer = new byte[1024];
            fos = new FileOutputStream(zipFileName);
            ZipOutputStream zos = new ZipOutputStream(fos);
            for(int i=0 ;i <filesTobeZipped.size(); i++) {
            	File srcFile=new File((String)filesTobeZipped.get(i));
            	fis = new FileInputStream(srcFile);
            	zos.putNextEntry(new ZipEntry(srcFile.getName()));
            	int length;
            	while ((length = fis.read(buffer)) > 0)
                {
            		zos.write(buffer, 0, length);
            	}
            	zos.closeEntry();
            	fis.close();
            }
            // Closing the zip stream writes the zip's central directory; the archive is not
            // complete without it.
            zos.close();
       }catch(Exception ioe){
    	  ioe.printStackTrace();
       }finally {
       	   try{
       		   if(fos != null){
       			   fos.close();
       		   }
       	   }catch(Exception e){}
       	   try{
       		   if(fis != null){
       			   fis.close();
       		   }
       	   }catch(Exception e){}
       }
    }
    
    public void sendDataToCentral(Object data) {
    	sendDataToCentral(data, false, null, null);
    }

    /**
     * When isFile is true, the raw bytes of filePath/fileName are sent as application/zip and data
     * is ignored; otherwise data is Java-serialized and the file arguments are ignored.
     */
    public void sendDataToCentral(Object data, boolean isFile, String filePath, String fileName) {
        BufferedOutputStream bos = null;
        FileInputStream fis = null;
        HttpURLConnection urlc = null;
        ObjectOutputStream oos = null;
        logger.info("Sending data to Central");
        try {
            Properties requestProp = new Properties();
            if (isFile) {
                 requestProp.put("Content-Type", "application/zip");
                 requestProp.put("fileName", fileName);
            }else{
            	 requestProp.put("Content-Type", "text/plain");
            }
            // On the servlet, requestType "2" leads to handleStatusRequest, which picks the zip or
            // status path from Content-Type.
            requestProp.put("requestType", "2");
            urlc = getConnection("/servlet/EEUpgradeServlet", requestProp);
            if (urlc == null) {
            	logger.info("Failed to establish with central server. connection made is null");
                throw new Exception("Unable to connect to Smart Update Manager Server. The URLConnection is null");
            }
            if (isFile) {
            	logger.info("Sending file to Central");
                bos = new BufferedOutputStream(urlc.getOutputStream());
                fis = new FileInputStream(filePath + File.separator + fileName);
                byte[] bytes = new byte[fis.available()];
                int i = 0;
                while ((i = fis.read(bytes)) > 0) {
                    bos.write(bytes, 0, i);
                }
                bos.flush();
                // Reading the response makes HttpURLConnection finish the request; an HTTP error
                // such as 401 surfaces here as an IOException and is logged below.
                InputStream in = urlc.getInputStream();
                in.close();
            } else {
            	logger.info("Sending status to  Central");
                oos = new ObjectOutputStream(urlc.getOutputStream());
                oos.writeObject(data);
                oos.flush();
                InputStream in = urlc.getInputStream();
                in.close();
            }
        } catch (Exception ex) {
             logger.log(Level.SEVERE, "##### Error while contacting Central", ex);
             ex.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Any protocol other than "https" gives a plain http URL; the auth headers are set first and
     * the requestProp entries after them, so a Content-Type in requestProp replaces the text/plain
     * default.
     */
    public HttpURLConnection getConnection(String urlPath, Properties requestProp) throws Exception {
        URL url = null;
        try {
            try {
                if (centralProtocol.equals("https")) {
                    url = new URL("https", centralHost, centralPort, urlPath);
                } else {
                    url = new URL("http", centralHost, centralPort, urlPath);
                }
            } catch (Exception ie) {
                throw new Exception(ie.toString());
            }
            if (url == null) {
                throw new Exception("Unable to connect to PPM Download Manager Server."
                        + "The URL is null");
            }
            HttpURLConnection urlc = null;
            Proxy proxy = getProxy();
           
            if(centralProtocol.equals("https")){
            	 urlc = (HttpsURLConnection)url.openConnection(proxy);
            }else{
            	urlc = (HttpURLConnection)url.openConnection(proxy);
            }
            urlc.setDoInput(true);
            urlc.setDoOutput(true);
            urlc.setRequestMethod("POST");
            urlc.setRequestProperty("Content-Type", "text/plain");
            urlc.setRequestProperty("probeName", probeName);
            urlc.setRequestProperty("authKey", authKey);
            urlc.setRequestProperty("probeID", probeID);
            if (requestProp != null && !requestProp.isEmpty()) {
                Iterator itr = requestProp.keySet().iterator();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    // Each requestProp value must be a String, because other types fail this cast.
                    urlc.setRequestProperty(key, (String) requestProp.get(key));
                }
            }
            return urlc;
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * String.matches must match the whole name, so ".*\.log" accepts "a.log" but not "a.log.1";
     * directories are always rejected.
     */
    public FileFilter getFileFilterForRegex(String regex) {
    	return new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				if (pathname.isFile()) {
					String file = pathname.getName();
					if (file.matches(regex)) {
						return true;
					}
				}
				return false;
			}
		};
    }
    
    /**
     * Returns absolute paths; a directory that does not exist gives an empty list, and errors are
     * printed while the list gathered so far is returned.
     */
    public List getList(String regex, String directory){    	
    	List fileLists = new ArrayList();
    	File dir = null;  	
    	try{
    		dir = new File(directory);
    		if (dir.exists()) {
				FileFilter fileFilter =  getInstance().getFileFilterForRegex(regex);				
				File[] fileList = dir.listFiles(fileFilter);			
				Arrays.stream(fileList).forEach(file -> fileLists.add(file.getAbsolutePath()));				
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return fileLists;
    }
    
    /**
     * Scans SUM_DIR for .ppm files: larger files are deleted, and same-size files are checked with
     * SUMUtil.validatePPM. With ppmSize "5000", a 6000-byte file is deleted, a 5000-byte file is
     * checked and returned if valid, and a 4000-byte file is left alone.
     */
    public String getPPMName(String checkSum, String ppmSize){
    	long size = Long.parseLong(ppmSize);
    	File dir = new File(SUMConstants.SUM_DIR);
    	FileFilter fileFormat =  getInstance().getFileFilterForRegex("([a-zA-Z0-9\\s_\\\\.\\-\\(\\):])+(\\.ppm)$");
        File[] fileList = dir.listFiles(fileFormat);
        String fileName = null;
        for(File currFile : fileList){
        	if(currFile.length() > size){
        		currFile.delete();
        	}else if(currFile.length() == size){   		
        		try{
        			fileName = currFile.getName();
        			if(SUMUtil.getInstance().validatePPM(fileName, checkSum)){
        				return fileName;
        			}
        		}catch(Exception e){
        			logger.log(Level.SEVERE, "Error occurred while get file name for upgrade", e);
        		}        		
        	}
        }
        return null;
    }
    
    /**
     * Reads host and port from the proxy properties file; when the file is absent, or reading or
     * parsing fails, NO_PROXY is returned and the error is logged.
     */
    private Proxy getProxy(){
    	try{
    		File f = new File(SUMConstants.PROXY_PROP);
			if(f.exists()){
				Properties proxyServerProps = new Properties();
				try (FileInputStream in = new FileInputStream(SUMConstants.PROXY_PROP)) {
					proxyServerProps.load(in);
				}
				String proxyHost = proxyServerProps.getProperty("host");
				int port = Integer.parseInt(proxyServerProps.getProperty("port"));			
				return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
			}
    	}catch(Exception e){
    		logger.log(Level.SEVERE, "Exception while Creating Proxy Object", e);
    	}
    	return Proxy.NO_PROXY;
    }
}
