package com.brarovex.qshare.bean.transfer;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the client list, filled from the packet's JSON keys.
 */
public class ListItem {
    @SerializedName("annotation")
    private boolean annotation;
    @SerializedName("visible")
    private boolean visible;
    @SerializedName("ip")
    private String ip;
    @SerializedName("name")
    private String name;
    @SerializedName("touch")
    private boolean touch;
    @SerializedName("status")
    private int status;
    /**
     * Has no setter, so it is only filled from the packet.
     */
    @SerializedName("uid")
    private String uid;
    /**
     * Boxed so that an absent "display" key stays null and differs from display 0.
     */
    @SerializedName("display")
    private Integer display;
    /**
     * Has no setter, so it is only filled from the packet.
     */
    @SerializedName("isRemoteUser")
    private boolean isRemoteUser;
    /**
     * Has no setter, so it is only filled from the packet; an absent key reads as false.
     */
    @SerializedName("pending")
    private boolean pending;

    public Integer getDisplay() {
        return display;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnnotation() {
        return annotation;
    }

    public boolean isRemoteUser() {
        return isRemoteUser;
    }

    public boolean isTouch() {
        return touch;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * A visible client is shown on the receiver's screen, so it can be the one that floats.
     */
    public boolean isReady() {
        return visible;
    }

    /**
     * Set by the receiver while a host transfer to or from this client waits for an answer.
     */
    public boolean isPending() {
        return pending;
    }

    public void setAnnotation(boolean annotation) {
        this.annotation = annotation;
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

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        // Leaves out uid, display and isRemoteUser.
        return
                "ListItem{" +
                        "annotation = '" + annotation + '\'' +
                        ",visible = '" + visible + '\'' +
                        ",ip = '" + ip + '\'' +
                        ",name = '" + name + '\'' +
                        ",touch = '" + touch + '\'' +
                        ",status = '" + status + '\'' +
                        "}";
    }
}
