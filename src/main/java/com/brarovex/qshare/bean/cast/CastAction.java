/*
 * Cast action message that works in both directions: Gson can fill every field from JSON, and
 * callers can build one through setters for ip, name, action, cmd, type and uid before
 * serializing. forbidType and category have getters but no setters, so their values come only from
 * deserialized JSON. Each annotated key matches its field name.
 */
package com.brarovex.qshare.bean.cast;

import com.google.gson.annotations.SerializedName;

public class CastAction {
    @SerializedName("ip")
    private String ip;

    @SerializedName("name")
    private String name;

    @SerializedName("action")
    private String action;

    @SerializedName("cmd")
    private String cmd;

    @SerializedName("type")
    private String type;

    @SerializedName("uid")
    private String uid;

    public String getAction() {
        return action;
    }

    /**
     * Read null unless the incoming JSON carries a forbidType key, since no code here assigns it.
     */
    @SerializedName("forbidType")
    private String forbidType;

    public String getForbidType() {
        return forbidType;
    }

    public String getCategory() {
        return category;
    }

    public String getCmd() {
        return cmd;
    }

    public String getType() {
        return type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @SerializedName("category")
    private String category;

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * forbidType and category are left out, so log lines built from this never show them.
     */
    @Override
    public String toString() {
        return "CastAction{" +
                "ip = '" + ip + '\'' +
                ",name = '" + name + '\'' +
                ",action = '" + action + '\'' +
                ",cmd = '" + cmd + '\'' +
                ",type = '" + type + '\'' +
                ",uid = '" + uid + '\'' +
                "}";
    }
}
