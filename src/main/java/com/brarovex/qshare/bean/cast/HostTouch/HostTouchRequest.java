/*
 * Touch message that Gson decodes from the x, y, action and type keys. The coordinates are
 * primitive ints, so they read 0 when a key is absent. Getters expose x, y and action, while type
 * shows only through toString.
 */
package com.brarovex.qshare.bean.cast.HostTouch;

import com.google.gson.annotations.SerializedName;

public class HostTouchRequest {
    @SerializedName("x")
    private int x;

    @SerializedName("y")
    private int y;

    @SerializedName("action")
    private String action;

    @SerializedName("type")
    private String type;

    public String getAction() {
        return action;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return "HostTouchRequest{" +
                ",x = '" + x + '\'' +
                ",y = '" + y + '\'' +
                ",action = '" + action + '\'' +
                ",type = '" + type + '\'' +
                "}";
    }
}
