/*
 * Serializable RTSP cast settings filled through setters. The capture width and height are
 * primitive ints that default to 0, rotation starts at 0, and the string fields stay null until
 * they are set.
 */
package com.brarovex.qshare.bean.cast;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CastRtsp implements Serializable{
    @SerializedName("captureHeight")
    private int mCaptureHeight;

    @SerializedName("captureWidth")
    private int mCaptureWidth;

    @SerializedName("rotation")
    private Integer mRotation = 0;

    /**
     * mPassword and mUsername have no setters, so they get values only when Gson fills this object
     * from JSON.
     */
    @SerializedName("password")
    private String mPassword;

    @SerializedName("type")
    private String mType;

    @SerializedName("uri")
    private String mUri;

    @SerializedName("username")
    private String mUsername;

    public void setCaptureHeight(int captureHeight) {
        mCaptureHeight = captureHeight;
    }

    public void setCaptureWidth(int captureWidth) {
        mCaptureWidth = captureWidth;
    }

    public void setRotation(Integer rotation) {
        mRotation = rotation;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setUri(String uri) {
        mUri = uri;
    }
}
