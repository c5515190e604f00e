/*
 * Callbacks for a scan's start, end, error and each item found.
 */
package com.brarovex.qshare.client.network;

public interface ScanListener {
    void onStarted();
    void onFinished();
    void onError();
    void onDeviceFound(int finishedCount, ScanItem scanItem);
}
