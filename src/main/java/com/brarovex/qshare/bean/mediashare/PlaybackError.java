/*
 * Read-only model of a playback error parsed by Gson from errorCode, type and category keys;
 * getters expose category and type, while errorCode appears only in toString.
 */
package com.brarovex.qshare.bean.mediashare;

import com.google.gson.annotations.SerializedName;

public class PlaybackError{

	@SerializedName("errorCode")
	private int errorCode;

	@SerializedName("type")
	private String type;

	@SerializedName("category")
	private String category;

	public String getCategory(){
		return category;
	}

	public String getType(){
		return type;
	}

	@Override
 	public String toString(){
		return 
			"PlaybackError{" + 
			"errorCode = '" + errorCode + '\'' + 
			",type = '" + type + '\'' + 
			",category = '" + category + '\'' + 
			"}";
		}
}
