package com.me.opmanager.extranet.remote.communication.fw;

import java.io.File;
import java.util.Properties;

/**
 * Transport of a probe to Central (SPPHttpRequest, SPPHttpsRequest). initialize must run first.
 */
public interface SPPRegionalCommIfc {

    boolean initialize(Properties params) throws CommunicationException;

    /** Posts the DataObject to Central; Central's reply, or null. */
    DataObject write(DataObject dataObject) throws CommunicationException;

    /** Polls Central for the next object it queued for this probe; null when none. */
    DataObject read() throws CommunicationException;

    /** Uploads state/communication/archivedata/archives/&lt;name of the file&gt;. */
    boolean postArchives(File archiveFile) throws CommunicationException;

    Properties checkWebServerConnection(DataObject dObj, String serverType);

    void shutdown() throws CommunicationException;
}
