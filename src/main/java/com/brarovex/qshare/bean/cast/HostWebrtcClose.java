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
     * True only for an exact, case-sensitive type webrtc with cmd close; false when either is
     * missing.
     */
    public boolean isWebrtcClose() {
        if (COMMAND_TYPE.equals(mType) && COMMAND_CLOSE.equals(mCmd)) {
            return true;
        } else {
            return false;
        }
    }
}
