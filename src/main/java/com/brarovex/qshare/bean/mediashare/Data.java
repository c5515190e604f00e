/*
 * Holds the "list" array of a media share message as ListItem entries; Gson fills it, and setList
 * replaces it.
 */
package com.brarovex.qshare.bean.mediashare;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data{

	@SerializedName("list")
	private List<ListItem> list;



	public void setList(List<ListItem> list){
		this.list = list;
	}

	@Override
 	public String toString(){
		return 
			"Data{" + 
			"list = '" + list + '\'' + 
			"}";
		}
}
