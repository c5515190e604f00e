/*
 * Touch event payload that callers fill through setters and Gson serializes under the annotated
 * keys. The x and y fields are primitive ints, so they go out as JSON numbers and read 0 when
 * never set, while mode, action and type go out as strings.
 */
package com.brarovex.qshare.bean.annotation;

import com.google.gson.annotations.SerializedName;

public class TouchRequest {
    @SerializedName("mode")
    private String mode;

    @SerializedName("x")
    private int x;

    @SerializedName("y")
    private int y;

    @SerializedName("action")
    private String action;

    @SerializedName("type")
    private String type;

    public void setAction(String action) {
        this.action = action;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Every value is wrapped in single quotes, the int coordinates included, so this text suits
     * logs rather than JSON; a null string prints as null.
     */
    @Override
    public String toString() {
        return "TouchRequest{" +
                "mode = '" + mode + '\'' +
                ",x = '" + x + '\'' +
                ",y = '" + y + '\'' +
                ",action = '" + action + '\'' +
                ",type = '" + type + '\'' +
                "}";
    }
}
