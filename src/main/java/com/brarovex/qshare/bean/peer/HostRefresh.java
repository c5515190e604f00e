/*
 * Host state refresh message with mode, split layout, connection window, mirror confirmation, ams
 * flag, identity fields and foreground state. It has both setters and getters, so it can be built
 * for sending or read after Gson parses it. ip, name and uid can be set but have no getters.
 */
package com.brarovex.qshare.bean.peer;

import com.google.gson.annotations.SerializedName;

public class HostRefresh{

	@SerializedName("mode")
	private String mode;

	@SerializedName("connectionWindow")
	private boolean connectionWindow;

	@SerializedName("cmd")
	private String cmd;

	@SerializedName("mirrorConfirm")
	private boolean mirrorConfirm;

	@SerializedName("ams")
	private boolean ams;

	@SerializedName("name")
	private String name;

	@SerializedName("ip")
	private String ip;

	@SerializedName("type")
	private String type;

	@SerializedName("uid")
	private String uid;

	/**
	 * splitMode and splitCount have getters but no setters, so they get values only from parsed
	 * JSON, and a missing splitCount reads 0.
	 */
	@SerializedName("splitMode")
	private String splitMode;

	@SerializedName("splitCount")
	private int splitCount;

	/**
	 * Defaults to true, so a parsed message without isForeground counts as foreground. A new
	 * instance does too until setIsForeground(false) is called.
	 */
	@SerializedName("isForeground")
	private boolean isForeground = true;

	public String getCmd(){
		return cmd;
	}

	public String getMode(){
		return mode;
	}

	public int getSplitCount() {
		return splitCount;
	}

	public String getSplitMode() {
		return splitMode;
	}

	public String getType(){
		return type;
	}

	/**
	 * Like the other boolean accessors here, it uses the get prefix rather than is.
	 */
	public boolean getAms() {
		return ams;
	}

	public boolean getConnectionWindow() {
		return connectionWindow;
	}

	public boolean getIsForeground() {
		return isForeground;
	}

	public boolean getMirrorConfirm() {
		return mirrorConfirm;
	}

	public void setAms(boolean ams) {
		this.ams = ams;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setConnectionWindow(boolean connectionWindow) {
		this.connectionWindow = connectionWindow;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setIsForeground(boolean isForeground) {
		this.isForeground = isForeground;
	}

	public void setMirrorConfirm(boolean mirrorConfirm) {
		this.mirrorConfirm = mirrorConfirm;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * The summary omits splitMode, splitCount and isForeground.
	 */
	@Override
 	public String toString(){
		return 
			"HostRefresh{" + 
			"type = '" + type + '\'' + 
			",mode = '" + mode + '\'' + 
			",connectionWindow = '" + connectionWindow + '\'' + 
			",cmd = '" + cmd + '\'' + 
            ",mirrorConfirm = '" + mirrorConfirm + '\'' +
			",ams = '" + ams + '\'' +
			",name = '" + name + '\'' + 
			",ip = '" + ip + '\'' + 
			",uid = '" + uid + '\'' +
		"}";
	}
}
