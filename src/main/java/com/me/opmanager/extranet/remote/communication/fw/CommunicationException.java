package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Failure of the transport between a probe and Central.
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommunicationException(String message) {
        super(message);
    }
}
