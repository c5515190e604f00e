/*
 * Top-level OTA reply parsed by Gson: the getUpdateList object plus a result code. Only the update
 * entry has a getter.
 */
package com.brarovex.qshare.bean.ota;

import com.google.gson.annotations.SerializedName;

public class OtaResponse{

	@SerializedName("getUpdateList")
	private GetUpdateList getUpdateList;

	/**
	 * The key is "ResultCode" with a capital R and must match the JSON exactly.
	 */
	@SerializedName("ResultCode")
	private int resultCode;

	public GetUpdateList getGetUpdateList(){
		return getUpdateList;
	}

	@Override
 	public String toString(){
		return 
			"OtaResponse{" + 
			"getUpdateList = '" + getUpdateList + '\'' + 
			",resultCode = '" + resultCode + '\'' + 
			"}";
		}
}
