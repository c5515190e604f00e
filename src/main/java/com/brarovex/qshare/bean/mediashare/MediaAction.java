/*
 * Carries a media share action as JSON: an index, media type, signature and action type. index is
 * the only field with a getter, so code reading a parsed action sees just its index, while
 * mediaType, signature and type can only be written through setters.
 */
package com.brarovex.qshare.bean.mediashare;

import com.google.gson.annotations.SerializedName;

public class MediaAction {

    @SerializedName("index")
    private int index;

    @SerializedName("mediaType")
    private String mediaType;

    @SerializedName("signature")
    private String signature;

    @SerializedName("type")
    private String type;


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The summary leaves out signature, so two actions that differ only in signature print the
     * same.
     */
    @Override
    public String toString() {
        return "MediaAction{" +
                "index = '" + index + '\'' +
                ",mediaType = '" + mediaType + '\'' +
                ",type = '" + type + '\'' +
                "}";
    }
}
