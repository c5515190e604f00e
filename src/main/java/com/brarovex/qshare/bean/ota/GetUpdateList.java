/*
 * Holds one update entry from an OTA response: download link, version name and version code.
 * versionCode is a String and has no getter, so callers read only the link and the name.
 */
package com.brarovex.qshare.bean.ota;

import com.google.gson.annotations.SerializedName;

public class GetUpdateList{

	@SerializedName("downloadLink")
	private String downloadLink;

	@SerializedName("versionName")
	private String versionName;

	@SerializedName("versionCode")
	private String versionCode;

	public String getDownloadLink(){
		return downloadLink;
	}

	public String getVersionName(){
		return versionName;
	}

	@Override
 	public String toString(){
		return 
			"GetUpdateList{" + 
			"downloadLink = '" + downloadLink + '\'' + 
			",versionName = '" + versionName + '\'' + 
			",versionCode = '" + versionCode + '\'' + 
			"}";
		}
}
