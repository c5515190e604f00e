/*
 * Parsed host authorization state made of an isOpen flag and a type string.
 */
package com.brarovex.qshare.bean.peer;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HostAuthMode implements Serializable {

    @SerializedName("isOpen")
    private boolean isOpen;

    @SerializedName("type")
    private String type;

    public boolean getIsOpen() {
        return isOpen;
    }

    /**
     * The comparison is case-sensitive and exact, so "AuthorizationMode" yields false.
     */
    public boolean isAuthorizationMode() {
        return this.type.equals("authorizationMode");
    }
}
