/*
 * Carries one request about how the client talks to the host, as a Gson-mapped object: callers
 * fill type, ip, name, cmd, action and uid through the setters, and serialisation writes each
 * under its SerializedName key. Getters exist only for action, name and type, so ip, cmd and uid
 * can be read back only through toString.
 */
package com.brarovex.qshare.bean.transfer;

import com.google.gson.annotations.SerializedName;

/**
 * This is a transferrable class to hold the data about how one communicates to the host
 */
public class TransferAction {

    @SerializedName("type")
    private String type;
    @SerializedName("ip")
    private String ip;
    @SerializedName("name")
    private String name;
    @SerializedName("cmd")
    private String cmd;
    @SerializedName("action")
    private String action;
    @SerializedName("uid")
    private String uid;

    public String getAction() {
        return action;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * The setters overwrite without checks; a field left unset stays null, and Gson leaves null
     * fields out of the JSON by default.
     */
    public void setAction(String params) {
        action = params;
    }

    public void setCmd(String params) {
        cmd = params;
    }

    public void setIp(String params) {
        ip = params;
    }

    public void setName(String params) {
        name = params;
    }

    public void setType(String params) {
        type = params;
    }

    public void setUid(String params) {
        uid = params;
    }

    @Override
    public String toString() {
        return
                "TransferAction{" +
                        "type = '" + type + '\'' +
                        ",ip = '" + ip + '\'' +
                        ",name = '" + name + '\'' +
                        ",cmd = '" + cmd + '\'' +
                        ",action = '" + action + '\'' +
                        ",uid = '" + uid + '\'' +
                        "}";
    }
}
