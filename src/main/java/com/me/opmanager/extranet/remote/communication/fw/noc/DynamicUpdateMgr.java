package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

/**
 * Hook on every object Central receives from (isFromDMS true) or hands to (false) a probe.
 * No object needs a change: each is returned as it is (null stays null).
 */
public class DynamicUpdateMgr {

    private static DynamicUpdateMgr instance = null;

    private DynamicUpdateMgr() {
    }

    public static synchronized DynamicUpdateMgr getInstance() {
        if (instance == null) {
            instance = new DynamicUpdateMgr();
        }
        return instance;
    }

    public Object updateData(String regionID, boolean serverData, DataObject data, boolean isFromDMS) {
        return data;
    }
}
