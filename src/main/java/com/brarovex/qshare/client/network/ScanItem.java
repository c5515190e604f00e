/*
 * Immutable record of one probed port: the port number, its protocol, whether it was reachable, a
 * description and a group number, all set at construction. Port, reachability and group come from
 * primitive constructor arguments and are boxed by their getters.
 */
package com.brarovex.qshare.client.network;

/**
 * Fields are final and primitive-backed, so getPort, isReachable and getGroup never return
 * null.
 */
public class ScanItem {
    private final String description;
    private final String protocol;
    private final Integer port;
    private final boolean reachable;

    private final int group;

    ScanItem(int port, String protocol, boolean reachable, String description, int group) {
        this.port = port;
        this.reachable = reachable;
        this.description = description;
        this.protocol = protocol;
        this.group = group;
    }

    public String getDescription() {
        return this.description;
    }

    public Boolean isReachable() {
        return this.reachable;
    }

    public Integer getPort() {
        return this.port;
    }

    public String getProtocol() {
        return protocol;
    }

    public Integer getGroup() {
        return this.group;
    }
}
