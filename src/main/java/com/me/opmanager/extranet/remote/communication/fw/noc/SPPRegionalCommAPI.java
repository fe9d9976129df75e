package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Central's communication back end, as used by the servlets (implemented by SPPRegionalCommBE).
 */
public interface SPPRegionalCommAPI extends Remote {

    /** Handles data posted by a probe; returns the synchronous reply or null. */
    DataObject transferDataToNOC(DataObject dataObject, String regionID) throws RemoteException;

    /** Next data queued for the probe (not removed), or null after a bounded wait. */
    DataObject transferDataToReg(String regionID) throws RemoteException;

    /** Removes the data last returned by transferDataToReg, once it was written to the probe. */
    void deleteBuffer(String regionID) throws RemoteException;

    void shutDown() throws RemoteException;
}
