/*
 * Incoming peer message about a client connection, parsed by Gson from the type, ip, name, cmd,
 * status, action, connection and uid keys. Getters cover cmd, the connection flag, ip, name,
 * status and type, while action and uid appear only in toString.
 */
package com.brarovex.qshare.bean.peer;

import com.google.gson.annotations.SerializedName;

public class ClientConnection{

	@SerializedName("type")
	private String type;

	@SerializedName("ip")
	private String ip;

	@SerializedName("name")
	private String name;

	@SerializedName("cmd")
	private String cmd;

	@SerializedName("status")
	private int status;

	@SerializedName("action")
	private String action;

	/**
	 * The getter for this flag is getConnection rather than isConnection, and a missing key parses
	 * as false.
	 */
	@SerializedName("connection")
	private boolean connection;

	@SerializedName("uid")
	private String uid;

	public String getCmd(){
		return cmd;
	}

	public boolean getConnection(){
		return connection;
	}

	public String getIp(){
		return ip;
	}

	public String getName(){
		return name;
	}

	public int getStatus(){
		return status;
	}

	public String getType(){
		return type;
	}

	@Override
 	public String toString(){
		return 
			"ClientConnection{" + 
			"type = '" + type + '\'' + 
			",ip = '" + ip + '\'' + 
			",name = '" + name + '\'' + 
			",cmd = '" + cmd + '\'' + 
			",status = '" + status + '\'' + 
			",action = '" + action + '\'' + 
			",connection = '" + connection + '\'' + 
			",uid = '" + uid + '\'' + 
			"}";
		}
}
