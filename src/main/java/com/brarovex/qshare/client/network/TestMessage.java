/*
 * Gson-mapped network test message with action, type, result and url fields. isUrlTest matches the
 * shared test type with a url_test action, and isSuccess compares result with "success". The
 * setters fill the fields that are sent.
 */
package com.brarovex.qshare.client.network;

import com.google.gson.annotations.SerializedName;

public class TestMessage {
    @SerializedName("action")
    protected String action;

    @SerializedName("type")
    protected String type;

    @SerializedName("result")
    protected String result = null;

    @SerializedName("url")
    protected String url;

    public boolean isSuccess() {
        return result.equals("success");
    }

    public boolean isUrlTest() {
        return type.equals("instashare2_network_test") && action.equals("url_test");
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
