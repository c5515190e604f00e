package com.brarovex.qshare.bean.transfer;

import com.google.gson.annotations.SerializedName;

import logging.Logger;

/**
 * This will handle the broadcast format transfer when received broadcast
 */
public class BroadcastFormat extends BaseBroadcastFormat {
    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    @SerializedName("uid")
    private String uid = "";

    /**
     * The implementation of the getter to return host device's name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * The implementation of the getter to return host device's UID
     */
    @Override
    public String getUid() {
        return uid;
    }

    /**
     * The implementation to check if the Broadcast type is valid
     */
    @Override
    public boolean isValidType() {
        // A missing "type" key is logged and rejected here rather than failing on the comparison
        // below.
        if (type == null) {
            Logger.warn("not the correct broadcast type, return");
            return false;
        }

        // Exact, case-sensitive match; any other type string is not a valid broadcast.
        return type.equals("instashare2");
    }
}
