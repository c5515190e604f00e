package com.brarovex.qshare.client.network;

/**
 * Outcome of one reachability check; latency is in milliseconds.
 */
public class PingResult {
    private final String address;
    private final long latency;
    private final boolean reachable;

    /**
     * @param address   The address we are checking for reachability.
     * @param reachable True if the {@code address} was reachable within the timeout; false otherwise.
     * @param latency   Time in milliseconds the reachability check took.
     */
    PingResult(String address, boolean reachable, long latency) {
        this.address = address;
        this.latency = latency;
        this.reachable = reachable;
    }

    public long getLatency() {
        return latency;
    }

    public boolean isReachable() {
        return reachable;
    }
}
