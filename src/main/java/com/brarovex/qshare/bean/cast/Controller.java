/*
 * Controller message that Gson fills from the controllerName, action, cmd and type keys, and any
 * key missing from the JSON leaves its field null. Getters cover controllerName, cmd and type,
 * while action shows only through toString.
 */
package com.brarovex.qshare.bean.cast;

import com.google.gson.annotations.SerializedName;

public class Controller {
    @SerializedName("controllerName")
    private String controllerName;

    @SerializedName("action")
    private String action;

    @SerializedName("cmd")
    private String cmd;

    @SerializedName("type")
    private String type;

    public String getCmd() {
        return cmd;
    }

    public String getControllerName() {
        return controllerName;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Controller{" +
                "controllerName = '" + controllerName + '\'' +
                ",action = '" + action + '\'' +
                ",cmd = '" + cmd + '\'' +
                ",type = '" + type + '\'' +
                "}";
    }
}
