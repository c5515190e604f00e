/*
 * Models a client's permission state. Every field has a setter, and cmd, type, annotation, touch
 * and visible also have getters, so the same class can be built for writing or read after Gson
 * parses a message.
 */
package com.brarovex.qshare.bean.peer;

import com.google.gson.annotations.SerializedName;

public class ClientPermission {

    @SerializedName("type")
    private String type;

    @SerializedName("ip")
    private String ip;

    @SerializedName("name")
    private String name;

    @SerializedName("cmd")
    private String cmd;

    @SerializedName("status")
    private int status;

    @SerializedName("action")
    private String action;

    /**
     * Keys missing from parsed JSON leave touch, visible and annotation false, and their getters
     * then return false.
     */
    @SerializedName("touch")
    private boolean touch;

    @SerializedName("visible")
    private boolean visible;

    @SerializedName("annotation")
    private boolean annotation;

    /**
     * This is a boxed Integer, unlike status. When left null, Gson's default settings leave it out
     * of the JSON instead of sending 0.
     */
    @SerializedName("display")
    private Integer display;

    @SerializedName("uid")
    private String uid;

    public String getCmd() {
        return cmd;
    }

    public String getType() {
        return type;
    }

    /**
     * The boolean getters use the get prefix rather than is, so bean-style tools looking for
     * isTouch and similar names will not find them.
     */
    public boolean getAnnotation() {
        return annotation;
    }

    public boolean getTouch() {
        return touch;
    }

    public boolean getVisible() {
        return visible;
    }

    /**
     * action, display, ip, name, status and uid have setters but no getters, so their values are
     * only written out.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public void setAnnotation(boolean annotation) {
        this.annotation = annotation;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setDisplay(Integer display) {
        this.display = display;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The summary leaves out display.
     */
    @Override
    public String toString() {
        return "ClientPermission{" +
                "type = '" + type + '\'' +
                ",ip = '" + ip + '\'' +
                ",name = '" + name + '\'' +
                ",touch = '" + touch + '\'' +
                ",visible = '" + visible + '\'' +
                ",annotation = '" + annotation + '\'' +
                ",cmd = '" + cmd + '\'' +
                ",status = '" + status + '\'' +
                ",action = '" + action + '\'' +
                ",uid = '" + uid + '\'' +
                "}";
    }
}
