/*
 * Parsed reply to a connection password message, holding result, cmd and type as strings. Only
 * result and type have getters, and cmd shows only in toString.
 */
package com.brarovex.qshare.bean.peer;

import com.google.gson.annotations.SerializedName;

public class ConnectPasswordResult{

	@SerializedName("result")
	private String result;

	@SerializedName("cmd")
	private String cmd;

	@SerializedName("type")
	private String type;

	public String getResult(){
		return result;
	}

	public String getType(){
		return type;
	}

	@Override
 	public String toString(){
		return 
			"ConnectPasswordResult{" + 
			"result = '" + result + '\'' +
			"cmd = '" + cmd + '\'' +
			",type = '" + type + '\'' + 
			"}";
		}
}
