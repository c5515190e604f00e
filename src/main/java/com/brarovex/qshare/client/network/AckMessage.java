/*
 * Gson-mapped network test reply that also carries a port; isAck matches the inherited type and an
 * ack action.
 */
package com.brarovex.qshare.client.network;

import com.google.gson.annotations.SerializedName;

public class AckMessage extends BaseMessage {
    @SerializedName("port")
    private int port;

    public boolean isAck() {
        return type.equals("instashare2_network_test")
                && action.equals("ack");
    }

    void setPort(int port) {
        this.port = port;
    }
}
