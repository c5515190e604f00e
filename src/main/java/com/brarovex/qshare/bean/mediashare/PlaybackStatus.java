/*
 * Read-only model of a playback status report parsed by Gson: duration, progress, a status string,
 * a time in milliseconds and a type. Getters expose every field except type, which shows only in
 * toString.
 */
package com.brarovex.qshare.bean.mediashare;

import com.google.gson.annotations.SerializedName;

public class PlaybackStatus{

	/**
	 * Keys missing from the JSON leave these int fields at 0.
	 */
	@SerializedName("duration")
	private int duration;

	@SerializedName("progress")
	private int progress;

	@SerializedName("status")
	private String status;

	@SerializedName("timeMs")
	private int timeMs;

	@SerializedName("type")
	private String type;

	public int getDuration(){
		return duration;
	}

	public int getProgress(){
		return progress;
	}

	public String getStatus(){
		return status;
	}

	public int getTimeMs(){
		return timeMs;
	}

	@Override
 	public String toString(){
		return 
			"PlaybackStatus{" + 
			"duration = '" + duration + '\'' + 
			",type = '" + type + '\'' + 
			",status = '" + status + '\'' + 
			",timeMs = '" + timeMs + '\'' + 
			",progress = '" + progress + '\'' + 
			"}";
		}
}
