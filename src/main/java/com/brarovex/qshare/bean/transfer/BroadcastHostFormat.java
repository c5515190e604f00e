package com.brarovex.qshare.bean.transfer;

import com.google.gson.annotations.SerializedName;

import logging.Logger;

/**
 * This will handle the broadcast format transfer when a host broadcast is received
 */
public class BroadcastHostFormat extends BaseBroadcastFormat {
    @SerializedName("hostName")
    private String hostName;
    @SerializedName("hostIp")
    private String hostIp;
    /**
     * A packet without a "uid" key keeps this empty string instead of null.
     */
    @SerializedName("uid")
    private String uid = "";

    /**
     * The implementation of the getter to return host device's name
     */
    @Override
    public String getName() {
        return hostName;
    }

    /**
     * The implementation of the getter to return host device's UID
     */
    @Override
    public String getUid() {
        return uid;
    }

    /**
     * The implementation to check if the host is a valid host
     */
    @Override
    public boolean isValidType() {
        // Both the host name and the host IP must be present; the uid is not checked and may stay
        // empty.
        if (hostName == null || hostIp == null) {
            Logger.warn("not the correct broadcast type, return");
            return false;
        }
        return true;
    }

}
