package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Type of the communication initialisers named by InitImpl in CommunicationInfo.xml.
 */
public interface SPPCommInitIfc {
}
