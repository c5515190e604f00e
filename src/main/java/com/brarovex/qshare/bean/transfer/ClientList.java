/*
 * Holds one client-list packet as Gson maps it from JSON, each field bound to the key named in its
 * SerializedName; the nested Data carries the per-client ListItem entries. The class offers only
 * getters, so its values come from the parsed packet. A key missing from the JSON leaves its field
 * at the initializer: false, 0 or null, except for the flags that start as true.
 */
package com.brarovex.qshare.bean.transfer;

import com.google.gson.annotations.SerializedName;

/**
 * The packet to retrieve the client list
 */
public class ClientList {

    @SerializedName("mode")
    private String mode;
    @SerializedName("total")
    private int total;
    /**
     * Null when the packet has no data key; getData returns it without a check.
     */
    @SerializedName("data")
    private Data data;
    @SerializedName("audioVolume")
    private int audioVolume;
    @SerializedName("audioAssistant")
    private boolean audioAssistant;
    @SerializedName("connectionWindow")
    private boolean connectionWindow;
    /**
     * Starts true: Gson builds this object through the implicit no-argument constructor, so a
     * packet without this key reads as enabled rather than disabled, and the same holds for every
     * other field initialised to true.
     */
    @SerializedName("connectionWindowEnable")
    private boolean connectionWindowEnable = true;
    @SerializedName("synchronizationEnable")
    private boolean synchronizationEnable = true;
    @SerializedName("mirrorConfirm")
    private boolean mirrorConfirm;
    @SerializedName("mirrorConfirmEnable")
    private boolean mirrorConfirmEnable = true;
    @SerializedName("ams")
    private boolean ams;
    @SerializedName("action")
    private String action;
    @SerializedName("cmd")
    private String cmd;
    @SerializedName("type")
    private String type;
    @SerializedName("category")
    private String category;
    @SerializedName("supportMode")
    private String supportMode;
    @SerializedName("supportRecentTask")
    private boolean supportRecentTask = true;
    @SerializedName("splitMode")
    private String splitMode;
    @SerializedName("splitCount")
    private int splitCount;
    /**
     * Boxed, so a packet without a display key gives null rather than 0, and callers of getDisplay
     * must handle null before unboxing.
     */
    @SerializedName("display")
    private Integer display;
    @SerializedName("isForeground")
    private boolean isForeground = true;
    @SerializedName("isLandscape")
    private boolean isLandscape = true;
    @SerializedName("isRemoteUser")
    private boolean isRemoteUser;
    @SerializedName("isRestrictedUser")
    private boolean isRestrictedUser;
    @SerializedName("supportAllApps")
    private boolean supportAllApps;

    public String getAction() {
        return action;
    }

    public boolean isAudioAssistant() {
        return audioAssistant;
    }

    public int getAudioVolume() {
        return audioVolume;
    }

    public String getCategory() {
        return category;
    }

    public boolean isConnectionWindowEnable() {
        return connectionWindowEnable;
    }

    public Data getData() {
        return data;
    }

    public Integer getDisplay() {
        return display;
    }

    /**
     * Returns true for a packet that lacks the isForeground key, because of the field's
     * initializer.
     */
    public boolean isForeground() {
        return isForeground;
    }

    public boolean isRestrictedUser() {
        return isRestrictedUser;
    }

    public boolean isMirrorConfirmEnable() {
        return mirrorConfirmEnable;
    }

    public String getMode() {
        return mode;
    }

    public int getSplitCount() {
        return splitCount;
    }

    public String getSplitMode() {
        return splitMode;
    }

    public boolean isSupportAllApps() {
        return supportAllApps;
    }

    public String getSupportMode() {
        return supportMode;
    }

    public boolean isSupportRecentTask() {
        return supportRecentTask;
    }

    public boolean isSynchronizationEnable() {
        return synchronizationEnable;
    }

    public boolean isAms() {
        return ams;
    }

    public boolean isConnectionWindow() {
        return connectionWindow;
    }

    public boolean isMirrorConfirm() {
        return mirrorConfirm;
    }

    /**
     * Mapped like the fields above even though it is declared after the getters, because Gson
     * binds by the SerializedName key, not by position.
     */
    @SerializedName("forbidType")
    private String forbidType;

    public String getForbidType() {
        return forbidType;
    }

    @Override
    public String toString() {
        // Prints only part of the fields, so the enable flags, split settings, display and
        // forbidType never show in logs; data prints through Data.toString and its ListItem
        // entries.
        return
                "ClientList{" +
                        "mode = '" + mode + '\'' +
                        ",total = '" + total + '\'' +
                        ",data = '" + data + '\'' +
                        ",audioVolume = '" + audioVolume + '\'' +
                        ",audioAssistant'" + audioAssistant + '\'' +
                        ",connectionWindow = '" + connectionWindow + '\'' +
                        ",action = '" + action + '\'' +
                        ",cmd = '" + cmd + '\'' +
                        ",type = '" + type + '\'' +
                        ",mirrorConfirm = '" + mirrorConfirm + '\'' +
                        ",ams = '" + ams + '\'' +
                        ",category = '" + category + '\'' +
                        "}";
    }
}
