/*
 * One supported video format from a host info list, with width, height, fps and codec. The numbers
 * are boxed, so absent keys stay null rather than 0.
 */
package com.brarovex.qshare.bean.peer;

import com.google.gson.annotations.SerializedName;

public class SupportFormat {

    @SerializedName("width")
    private Integer width;

    @SerializedName("height")
    private Integer height;

    @SerializedName("fps")
    private Integer fps;

    @SerializedName("codec")
    private String codec;
}
