package com.me.opmanager.extranet.remote.services.noc;

/**
 * Status of one probe in DistributedNocUtil's status cache (status 5 = up) with the state of its primary
 * and standby servers (null until known).
 */
class Probe {

    int status;
    ServerMode primary = null;
    ServerMode standBy = null;

    Probe(int status) {
        this.status = status;
    }
}
