/*
 * Builds a media share list message from partition position, a Data payload of ListItem entries,
 * index, media type, signature, start time and totals. Every field is written through a setter and
 * mapped to the JSON key named in its annotation.
 */
package com.brarovex.qshare.bean.mediashare;

import com.google.gson.annotations.SerializedName;

public class MediaList{

	/**
	 * The class does not check that currentPartition stays within totalPartition or that index
	 * stays within total; callers must keep these consistent.
	 */
	@SerializedName("currentPartition")
	private int currentPartition;

	/**
	 * Data wraps the entries under its own "list" key, so in the JSON they sit at data.list rather
	 * than directly here.
	 */
	@SerializedName("data")
	private Data data;

	@SerializedName("index")
	private int index;

	@SerializedName("mediaType")
	private String mediaType;

	@SerializedName("signature")
	private String signature;

	/**
	 * Held as an int, so a millisecond value above 2147483647, about 24.8 days, cannot be stored,
	 * and an epoch timestamp would overflow.
	 */
	@SerializedName("startTimeMs")
	private int startTimeMs;

	@SerializedName("total")
	private int total;

	@SerializedName("totalPartition")
	private int totalPartition;

	@SerializedName("type")
	private String type;

	public void setCurrentPartition(int currentPartition){
		this.currentPartition = currentPartition;
	}

	public void setData(Data data){
		this.data = data;
	}

	public void setIndex(int index){
		this.index = index;
	}

	public void setMediaType(String mediaType){
		this.mediaType = mediaType;
	}

	public void setSignature(String signature){
		this.signature = signature;
	}

	public void setStartTimeMs(int startTimeMs){
		this.startTimeMs = startTimeMs;
	}

	public void setTotal(int total){
		this.total = total;
	}

	public void setTotalPartition(int totalPartition){
		this.totalPartition = totalPartition;
	}

	public void setType(String type){
		this.type = type;
	}

	@Override
 	public String toString(){
		return 
			"MediaList{" + 
			"total = '" + total + '\'' + 
			",data = '" + data + '\'' + 
			",index = '" + index + '\'' + 
			",startTimeMs = '" + startTimeMs + '\'' + 
			",mediaType = '" + mediaType + '\'' + 
			",type = '" + type + '\'' + 
			",currentPartition = '" + currentPartition + '\'' + 
			",totalPartition = '" + totalPartition + '\'' + 
			",signature = '" + signature + '\'' + 
			"}";
		}
}
