// Stand-in for RootEncoder's (pedroSG94) ConnectChecker, which no reachable registry serves: the
// listener that app.rtsp.RtspStreamer reports to. Only the members that the app calls.
package app.connection;

public interface ConnectionCallback {
    void onConnectionFailed(String reason);

    void onNewBitrate(long bitrate);
}
