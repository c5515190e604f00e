package com.brarovex.qshare.client.network;

/**
 * Fields are final and primitive-backed, so getIndex, isReachable and getLatency never return
 * null.
 */
public class ScanItem {
    private final String address;
    private final String name;
    private final Integer index;
    private final boolean reachable;

    private final int latency;

    ScanItem(int index, String name, boolean reachable, String address, int latency) {
        this.index = index;
        this.reachable = reachable;
        this.address = address;
        this.name = name;
        this.latency = latency;
    }

    public String getAddress() {
        return this.address;
    }

    public Boolean isReachable() {
        return this.reachable;
    }

    public Integer getIndex() {
        return this.index;
    }

    public String getName() {
        return name;
    }

    public Integer getLatency() {
        return this.latency;
    }
}
