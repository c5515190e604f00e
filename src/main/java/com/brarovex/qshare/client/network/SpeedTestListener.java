/*
 * Callbacks for a speed test's start, end, and progress with speed.
 */
package com.brarovex.qshare.client.network;

public interface SpeedTestListener {
    void onStarted();
    void onFinished();
    void onProgress(Integer progress, Integer speed, boolean isLowSpeed);
}
