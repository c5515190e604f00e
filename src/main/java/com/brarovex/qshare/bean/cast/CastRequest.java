/*
 * Cast request that callers build through setters and Gson serializes under the annotated keys.
 * Fields left unset stay null, and under Gson's default settings null fields are left out of the
 * JSON. Getters for category, cmd, name, type and url let a request decoded from JSON be read back
 * the same way.
 */
package com.brarovex.qshare.bean.cast;

import com.google.gson.annotations.SerializedName;

public class CastRequest {
    @SerializedName("ip")
    private String ip;
    @SerializedName("name")
    private String name;
    @SerializedName("cmd")
    private String cmd;
    @SerializedName("type")
    private String type;
    @SerializedName("url")
    private String url;
    /**
     * A boxed Boolean, so it stays null, not false, until setAutoReconnect runs. The setter takes
     * a primitive boolean, so once the flag is set it cannot be put back to null.
     */
    @SerializedName("isAutoReconnect")
    private Boolean isAutoReconnect;
    @SerializedName("castType")
    private String castType;
    @SerializedName("category")
    private String category;
    @SerializedName("uid")
    private String uid;

    public String getCategory() {
        return category;
    }

    public String getCmd() {
        return cmd;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setCastType(String castType) {
        this.castType = castType;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        isAutoReconnect = autoReconnect;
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

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * isAutoReconnect and castType are left out, so logged requests never show the reconnect flag
     * or the cast type.
     */
    @Override
    public String toString() {
        return "CastRequest{" +
                "ip = '" + ip + '\'' +
                ",name = '" + name + '\'' +
                ",cmd = '" + cmd + '\'' +
                ",type = '" + type + '\'' +
                ",url = '" + url + '\'' +
                ",category = '" + category + '\'' +
                ",uid = '" + uid + '\'' +
                "}";
    }
}
