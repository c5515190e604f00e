/*
 * Describes the host device as parsed by Gson: screen size and orientation, naming, client IP,
 * protocol and SDK levels, supported video formats, feature flags, stroke width, platform and
 * moderation state. Gson builds the object through the implicit no-argument constructor, so field
 * initializers supply defaults for keys the JSON leaves out. Apart from setIfpName, the state is
 * read-only, and getSynchronizationMode narrows the mode to one of three known values.
 */
package com.brarovex.qshare.bean.peer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HostInfo {

    @SerializedName("type")
    private String type;

    /**
     * androidSdkLevel, protocolVersion and type have no getters and appear only in toString.
     */
    @SerializedName("androidSdkLevel")
    private int androidSdkLevel;

    @SerializedName("ifpName")
    private String ifpName;

    @SerializedName("screenWidth")
    private int screenWidth;

    @SerializedName("clientIP")
    private String clientIP;

    @SerializedName("screenHeight")
    private int screenHeight;

    @SerializedName("protocolVersion")
    private int protocolVersion;

    /**
     * The field name differs from the key: the JSON key supportVideoFormat fills supportFormat,
     * which has no getter here.
     */
    @SerializedName("supportVideoFormat")
    private List<SupportFormat> supportFormat;

    @SerializedName("buildModel")
    private String buildModel;

    @SerializedName("isHighResolution")
    private boolean isHighResolution;

    @SerializedName("matchCode")
    private int matchCode;

    /**
     * When keys are absent these initial values hold: uid is "", smart control, screenshot,
     * landscape and close are enabled, the mode is "webrtc" and the platform is "android".
     */
    @SerializedName("uid")
    private String uid = "";

    @SerializedName("isSupportSmartControl")
    private boolean isSupportSmartControl = true;

    @SerializedName("synchronizationMode")
    private String synchronizationMode = "webrtc";

    @SerializedName("isSupportScreenshot")
    private boolean isSupportScreenshot = true;

    @SerializedName("isLandscape")
    private boolean isLandscape = true;

    /**
     * Parsed as a double, so fractional widths are kept. A missing key gives 0.0.
     */
    @SerializedName("strokeWidth")
    private double strokeWidth;

    /**
     * The host's platform, "android" or "windows", as AppConfig names this device's platform.
     */
    @SerializedName("platform")
    private String platform = "android";

    @SerializedName("isCloseEnabled")
    private boolean isCloseEnabled = true;

    /**
     * isModerated and isHighResolution have no initializer, so they read false when absent.
     */
    @SerializedName("isModerated")
    private boolean isModerated;

    /**
     * Exposes platform under a different name, and returns "android" unless the JSON supplied
     * another value.
     */
    public String getOsName() {
        return platform;
    }

    public boolean isCloseEnabled() {
        return isCloseEnabled;
    }

    public boolean isModerated() {
        return isModerated;
    }

    public String getBuildModel() {
        return buildModel;
    }

    public String getClientIP() {
        return clientIP;
    }

    public String getIfpName() {
        return ifpName;
    }

    public boolean getIsLandscape() {
        return isLandscape;
    }

    public int getMatchCode() {
        return matchCode;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public double getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Passes "webrtc", "rtsp" or "tcp" through unchanged and maps any other stored value to
     * "webrtc". Because string switch cases match exactly, a parsed "udp" or "WebRTC" both yield
     * "webrtc".
     */
    public String getSynchronizationMode() {
        String convert = synchronizationMode;
        switch (convert) {
            case "webrtc":
            case "rtsp":
            case "tcp":
                break;
            default:
                convert = "webrtc";
                break;
        }

        return convert;
    }

    public String getUid() {
        return uid;
    }

    public boolean getIsHighResolution() {
        return isHighResolution;
    }

    public boolean getIsSupportScreenshot() {
        return isSupportScreenshot;
    }

    public boolean getIsSupportSmartControl() {
        return isSupportSmartControl;
    }

    public void setIfpName(String ifpName) {
        this.ifpName = ifpName;
    }

    /**
     * The summary omits supportFormat, synchronizationMode, isLandscape, platform, isCloseEnabled
     * and isModerated.
     */
    @Override
    public String toString() {
        return "HostInfo{" +
                "screenWidth = '" + screenWidth + '\'' +
                ",ifpName = '" + ifpName + '\'' +
                ",uid = '" + uid + '\'' +
                ",screenHeight = '" + screenHeight + '\'' +
                ",clientIP = '" + clientIP + '\'' +
                ",protocolVersion = '" + protocolVersion + '\'' +
                ",type = '" + type + '\'' +
                ",buildModel = '" + buildModel + '\'' +
                ",androidSdkLevel = '" + androidSdkLevel + '\'' +
                ",matchCode = '" + matchCode + '\'' +
                ",isHighResolution = '" + isHighResolution + '\'' +
                ",isSupportSmartControl = '" + isSupportSmartControl + '\'' +
                ",isSupportScreenshot = '" + isSupportScreenshot + '\'' +
                ",strokeWidth = '" + strokeWidth + '\'' +
                "}";
    }
}
