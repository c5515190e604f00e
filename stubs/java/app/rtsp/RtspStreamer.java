// Stand-in for RootEncoder's RTSP server with camera (pedroSG94 RTSP-Server), which no reachable
// registry serves. It keeps the settings it is given and names its endpoint, but it has no camera
// encoder and no RTSP server: startStream reports that to the ConnectionCallback as a failure.
package app.rtsp;

import app.connection.ConnectionCallback;

import com.pedro.library.view.OpenGlView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class RtspStreamer {
    private final OpenGlView view;
    private final ConnectionCallback callback;
    private final Server server;
    private final Renderer renderer = new Renderer();
    private int width, height, fps, bitrate, iFrameInterval, rotation;
    private String cameraId = "0";
    private boolean streaming = false;

    public RtspStreamer(OpenGlView view, ConnectionCallback callback, int port) {
        this.view = view;
        this.callback = callback;
        this.server = new Server(port);
    }

    public boolean prepare() {
        return view != null;
    }

    public void configureVideo(int width, int height, int fps, int bitrate, int iFrameInterval, int rotation) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.iFrameInterval = iFrameInterval;
        this.rotation = rotation;
    }

    public void startStream() {
        streaming = false;
        callback.onConnectionFailed("no RTSP server in this build (" + width + "x" + height + "@" + fps + ")");
    }

    public void stopStream() {
        streaming = false;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void selectCamera(String cameraId) {
        this.cameraId = cameraId;
    }

    public boolean isRecording() {
        return false;
    }

    public void stopRecord() {
    }

    public Server getServer() {
        return server;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    /** The address that a player on the network would open. */
    public static class Server {
        private final int port;

        Server(int port) {
            this.port = port;
        }

        public String getEndpoint() {
            return "rtsp://" + localAddress() + ":" + port + "/";
        }

        private static String localAddress() {
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            } catch (Exception e) {
                // falls through to the loopback address
            }
            return "127.0.0.1";
        }
    }

    /** Rotation of the preview and of the sent picture, in degrees. */
    public static class Renderer {
        private int rotation, streamRotation;

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }

        public void setStreamRotation(int streamRotation) {
            this.streamRotation = streamRotation;
        }
    }
}
