/*
 * Audio control message that Gson fills from the action, cmd and type keys, read back through
 * getters; with no setters, only deserialization changes these fields, and a key missing from the
 * JSON leaves its field null.
 */
package com.brarovex.qshare.bean.cast;

import com.google.gson.annotations.SerializedName;

public class AudioControl {
    @SerializedName("action")
    private String action;

    @SerializedName("cmd")
    private String cmd;

    @SerializedName("type")
    private String type;

    public String getAction() {
        return action;
    }

    public String getCmd() {
        return cmd;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AudioControl{" +
                "action = '" + action + '\'' +
                ",cmd = '" + cmd + '\'' +
                ",type = '" + type + '\'' +
                "}";
    }
}
