/*
 * Outgoing password message for a peer connection: setters fill password, cmd and type, and Gson
 * writes them under the matching keys. There are no getters, so values leave the object only
 * through serialization or toString.
 */
package com.brarovex.qshare.bean.peer;

import com.google.gson.annotations.SerializedName;

public class ConnectPassword{

	@SerializedName("password")
	private String password;

	@SerializedName("cmd")
	private String cmd;

	@SerializedName("type")
	private String type;

	public void setPassword(String password){
		this.password = password;
	}

	public void setCmd(String cmd){
		this.cmd = cmd;
	}


	public void setType(String type){
		this.type = type;
	}

	@Override
 	public String toString(){
		return 
			"ConnectPassword{" + 
			"password = '" + password + '\'' +
			"cmd = '" + cmd + '\'' + 
			",type = '" + type + '\'' + 
			"}";
		}
}
