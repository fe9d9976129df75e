package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Receiver of the data of one notification type (see ListenerRegistration).
 */
public interface ModuleListener {

    void setRequest(DataObject dataObject);

    int getModuleID();

    void shutDown();
}
