package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import org.w3c.dom.Element;

/**
 * Answers a probe's on-demand download request (first child with downloadRequest="true|false"):
 * the reply is the product data of download-do.conf (StartUpDownloadHandler), or its Error element,
 * with notification type DOWNLOAD_REQUEST.
 */
public class NocDownloadHandler {

    private static NocDownloadHandler instance = null;

    private NocDownloadHandler() {
    }

    public static synchronized NocDownloadHandler getInstance() {
        if (instance == null) {
            instance = new NocDownloadHandler();
        }
        return instance;
    }

    public DataObject processDownloadRequest(Element request) {
        DistributedLogManager.DISTOUT.log("Download request from DMS " + request.getAttribute("regionID"), 3);
        DataObject reply = StartUpDownloadHandler.getInstance().constructDO();
        if (reply != null) {
            reply.setNotificationType(DataTransferID.DOWNLOAD_REQUEST);
        }
        return reply;
    }
}
