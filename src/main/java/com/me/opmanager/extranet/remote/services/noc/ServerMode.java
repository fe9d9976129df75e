package com.me.opmanager.extranet.remote.services.noc;

/**
 * One server (primary or standby) of a probe in DistributedNocUtil's status cache; state holds a
 * FailOverDetails.STATUS value ("ACTIVE", "SHUTDOWN").
 */
class ServerMode {

    String message;
    String state;

    ServerMode(String message, String state) {
        this.message = message;
        this.state = state;
    }
}
