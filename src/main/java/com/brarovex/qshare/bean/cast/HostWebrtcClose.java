package com.brarovex.qshare.bean.cast;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * cmd ={"cmd":"close","type":"webrtc"}
 **/
public class HostWebrtcClose implements Serializable {
    @SerializedName("type")
    private String mType;
    @SerializedName("cmd")
    private String mCmd;

    private static final String COMMAND_TYPE = "webrtc";
    private static final String COMMAND_CLOSE = "close";

    /**
     * True only for an exact, case-sensitive type webrtc with cmd close. Both fields must be
     * non-null, or equals throws NullPointerException.
     */
    public boolean isWebrtcClose() {
        if (mType.equals(COMMAND_TYPE) && mCmd.equals(COMMAND_CLOSE)) {
            return true;
        } else {
            return false;
        }
    }
}
