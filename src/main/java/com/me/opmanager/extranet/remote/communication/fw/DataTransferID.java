/*
 * Integer IDs name the kinds of data exchanged between servers. Listeners are registered and
 * looked up by these values, so each one must stay distinct; for example, EVENT (2) carries alert
 * traffic.
 */
package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Collection of data transfer type IDs
 */

public interface DataTransferID {

    int ID_REQUEST = 0;
    int TOPOLOGY = 1;
    int EVENT = 2;
    int COLLECT_DATA = 3;
    int APPLN_DATA = 4;
    int CONFIG = 5;
    int COMMAND = 6;
    int COLLECTED_INFO = 7;
    int CONF_UPDATE = 8;
    int REGIONAL_SHUTDOWN = 9;
    int SYSLOG = 10;
    int POLLED_DATA = 11;
    int INETSERVICE = 12;
    int DOWNLOAD_REQUEST = 13;
    int PATCH_VERSION = 14;
    int MIBBROWSER = 15;
    int PROBE_STATUS = 16;
    int DATA_ACK = 17;
    int DOWNLOAD_AT_STARTUP = 18;
    int DATADICTIONARY = 19;
    int DATA_ARCHIVES = 20;
    /**
     * The values are not contiguous: these two are 201 and 202, and the MSP and web socket IDs
     * start at 1001.
     */
    int LICENSE_CHECK=201;
    int NETWORKSHARE_CHECK=202;
    int MSP_REQUEST = 1001;
    int MSP_RESPONSE = 1002;
    int MSP_DEVICE_SCHEDULER = 1003;
    int WEB_SOCKET_CONNECTION = 1004;
}
