/*
 * TCP cast request in which callers set only direction and type. Capture width and height default
 * to 0, and codecName and category to null, unless Gson fills them from JSON. Each annotated key
 * matches its field name.
 */
package com.brarovex.qshare.bean.cast;

import com.google.gson.annotations.SerializedName;

public class TcpCastRequest {
    @SerializedName("captureWidth")
    private int captureWidth;

    @SerializedName("codecName")
    private String codecName;

    @SerializedName("type")
    private String type;

    @SerializedName("captureHeight")
    private int captureHeight;

    @SerializedName("direction")
    private String direction;

    @SerializedName("category")
    private String category;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * category is left out, so logs show the capture size, codec, type and direction but never the
     * category.
     */
    @Override
    public String toString() {
        return "TcpCastRequest{" +
                "captureWidth = '" + captureWidth + '\'' +
                ",codecName = '" + codecName + '\'' +
                ",type = '" + type + '\'' +
                ",captureHeight = '" + captureHeight + '\'' +
                ",direction = '" + direction + '\'' +
                "}";
    }
}
