/*
 * PingTester calls onStarted first, onProgress after each ping with running stats, and onFinished
 * when the run ends or fails.
 */
package com.brarovex.qshare.client.network;

public interface PingListener {
    void onStarted();
    void onProgress(
            Integer percent,
            Integer avgPingTime,
            Integer jitter,
            Integer maxPingTime,
            Integer packetLossRate,
            boolean isHighPacketLoss,
            boolean isHighPingTime
    );
    void onFinished();

}
