/*
 * Serializable parameter message whose cmd and type start as parameter and cast; only rotation has
 * a setter, and it starts at 0.
 */
package com.brarovex.qshare.bean.cast;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CastParameter implements Serializable {
    @SerializedName("rotation")
    private Integer mRotation = 0;

    @SerializedName("cmd")
    private String mCmd = "parameter";

    @SerializedName("type")
    private String mType = "cast";

    public void setRotation(Integer rotation) {
        mRotation = rotation;
    }
}
