/*
 * Zoom payload built only through setters and written by Gson under the annotated keys: ratio as a
 * JSON number, and type plus the two action names as strings.
 */
package com.brarovex.qshare.bean.annotation;

import com.google.gson.annotations.SerializedName;

public class ZoomRequest {
    @SerializedName("type")
    private String type;

    /**
     * A primitive float, so it stays 0.0 until setRatio is called and is still written out as 0.0
     * rather than left out like a null string.
     */
    @SerializedName("ratio")
    private float ratio;

    @SerializedName("actionFirst")
    private String actionFirst;

    @SerializedName("actionSecond")
    private String actionSecond;

    public void setActionFirst(String actionFirst) {
        this.actionFirst = actionFirst;
    }

    public void setActionSecond(String actionSecond) {
        this.actionSecond = actionSecond;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Zoom{" +
                "type='" + type + '\'' +
                ", actionFirst=" + actionFirst +
                ", actionSecond='" + actionSecond + '\'' +
                ", ratio='" + ratio + '\'' +
                '}';
    }
}
