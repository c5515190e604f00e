package com.brarovex.qshare.bean.transfer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The class to hold the data list of the client list packet
 */
public class Data {

    /**
     * Null when the packet has no "list" key, so callers must handle null as well as an empty
     * list.
     */
    @SerializedName("list")
    private List<ListItem> list;

    public List<ListItem> getList() {
        return list;
    }

    public void setList(List<ListItem> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return
                "Data{" +
                        "list = '" + list + '\'' +
                        "}";
    }
}
