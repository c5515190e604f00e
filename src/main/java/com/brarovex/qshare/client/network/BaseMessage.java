/*
 * Holds the JSON fields that the network test messages share, and Gson maps each field to the key
 * named in its SerializedName annotation.
 */
package com.brarovex.qshare.client.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseMessage implements Serializable {
    @SerializedName("action")
    protected String action;
    @SerializedName("type")
    protected String type;
    @SerializedName("clientIP")
    protected String clientIp;
    @SerializedName("miraIdentifier")
    protected String miraIdentifier = "";

    public String getClientIp() {
        return clientIp;
    }

    public String getMiraIdentifier() {
        return miraIdentifier;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setType(String type) {
        this.type = type;
    }
}
