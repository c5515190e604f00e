/*
 * Describes one shared media file by file name, media value, signature and url. fileName, media
 * and url have setters, but signature has none, so it stays null unless a reflection-based parser
 * such as Gson fills it under the key "signature".
 */
package com.brarovex.qshare.bean.mediashare;

import com.google.gson.annotations.SerializedName;

public class ListItem{

	private String fileName;

	private String media;
	private String signature;

	@SerializedName("url")
	private String url;


	public void setFileName(String fileName){
		this.fileName = fileName;
	}


	public void setMedia(String media){
		this.media = media;
	}


	public void setUrl(String url){
		this.url = url;
	}

    @Override
    public String toString() {
        return "ListItem{" +
                "url = '" + url + '\'' +
                "media = '" + media + '\'' +
                "signature = '" + signature + '\'' +
                "}";
    }
}
