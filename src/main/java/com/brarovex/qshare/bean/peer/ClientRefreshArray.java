/*
 * Parsed peer message listing clients, with cmd, action, type and a list of transfer ListItem
 * entries. Getters expose cmd, list and type, while action appears only in toString.
 */
package com.brarovex.qshare.bean.peer;

import com.brarovex.qshare.bean.transfer.ListItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClientRefreshArray{

	@SerializedName("cmd")
	private String cmd;

	/**
	 * Elements are com.brarovex.qshare.bean.transfer.ListItem, not the mediashare ListItem of the same
	 * name.
	 */
	@SerializedName("list")
	private List<ListItem> list;

	@SerializedName("action")
	private String action;

	@SerializedName("type")
	private String type;

	public String getCmd(){
		return cmd;
	}

	/**
	 * Returns the stored list itself, so a caller's changes show in this object. It is null when
	 * the key was missing.
	 */
	public List<ListItem> getList(){
		return list;
	}

	public String getType(){
		return type;
	}

	@Override
 	public String toString(){
		return 
			"ClientRefreshArray{" + 
			"cmd = '" + cmd + '\'' + 
			",action = '" + action + '\'' + 
			",type = '" + type + '\'' + 
			",list = '" + list + '\'' + 
			"}";
		}
}
