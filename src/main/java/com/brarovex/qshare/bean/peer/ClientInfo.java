/*
 * Describes this client to a peer by screen size, OS, name, protocol version, QR origin, build
 * model, match codes, display, uid, app version, device type and manufacturer. It is filled only
 * through setters and has no getters, so its values leave the object only through reflection-based
 * serialization such as Gson's or through toString.
 */
package com.brarovex.qshare.bean.peer;

import com.google.gson.annotations.SerializedName;

public class ClientInfo {

    @SerializedName("type")
    private String type;

    @SerializedName("screenWidth")
    private int screenWidth;

    /**
     * The JSON key is upper-case "OS" while the field is oS, and setOS is the setter that writes
     * it.
     */
    @SerializedName("OS")
    private String oS;

    @SerializedName("screenHeight")
    private int screenHeight;

    @SerializedName("name")
    private String name;

    @SerializedName("protocolVersion")
    private int protocolVersion;

    /**
     * Gson writes this under the key isFromQrcode, which matches the setter name setIsFromQrcode.
     */
    @SerializedName("isFromQrcode")
    private boolean isFromQrcode;

    @SerializedName("buildModel")
    private String buildModel;

    @SerializedName("matchCode")
    private int matchCode;

    /**
     * A primitive int, so an unset display goes out as 0 rather than being left out of the JSON.
     */
    @SerializedName("display")
    private int display;

    @SerializedName("uid")
    private String uid;

    /**
     * This is the one field here without a SerializedName, so under Gson's default naming it is
     * written under its field name, matchCodeWindows.
     */
    private int matchCodeWindows;
    @SerializedName("appVersion")
    private String appVersion;
    @SerializedName("deviceType")
    private String deviceType;
    @SerializedName("manufacturer")
    private String manufacturer;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setBuildModel(String buildModel) {
        this.buildModel = buildModel;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    public void setIsFromQrcode(boolean isFromQrcode) {
        this.isFromQrcode = isFromQrcode;
    }

    public void setMatchCode(int matchCode) {
        this.matchCode = matchCode;
    }

    public void setMatchCodeWindows(int matchCodeWindows) {
        this.matchCodeWindows = matchCodeWindows;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOS(String oS) {
        this.oS = oS;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The summary omits isFromQrcode, display, uid, appVersion, deviceType and manufacturer.
     */
    @Override
    public String toString() {
        return "ClientInfo{" +
                "screenWidth = '" + screenWidth + '\'' +
                ",oS = '" + oS + '\'' +
                ",screenHeight = '" + screenHeight + '\'' +
                ",name = '" + name + '\'' +
                ",protocolVersion = '" + protocolVersion + '\'' +
                ",type = '" + type + '\'' +
                ",buildModel = '" + buildModel + '\'' +
                ",matchCode = '" + matchCode + '\'' +
                ",matchCodeWindows = '" + matchCodeWindows + '\'' +
                "}";
    }
}
