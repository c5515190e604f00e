// Stand-in for RootEncoder's RTSP server with camera (pedroSG94 RTSP-Server), which no reachable
// registry serves. startStream opens a small RTSP server on the given port: it answers OPTIONS,
// DESCRIBE (an SDP built from the configureVideo settings), SETUP, PLAY and TEARDOWN. There is no
// camera encoder here, so a played stream carries no RTP packets.
package app.rtsp;

import app.connection.ConnectionCallback;

import com.pedro.library.view.OpenGlView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class RtspStreamer {
    private final OpenGlView view;
    private final ConnectionCallback callback;
    private final Server server;
    private final Renderer renderer = new Renderer();
    private int width, height, fps, bitrate, iFrameInterval, rotation;
    private String cameraId = "0";
    private volatile ServerSocket serverSocket;

    public RtspStreamer(OpenGlView view, ConnectionCallback callback, int port) {
        this.view = view;
        this.callback = callback;
        this.server = new Server(port);
    }

    /**
     * True whenever a view was given; RootEncoder's prepare calls return whether the encoders
     * could be set up.
     */
    public boolean prepare() {
        return view != null;
    }

    /**
     * The values are only stored; width, height, fps and bitrate go into the SDP, and no encoder
     * is configured as RootEncoder's prepareVideo does.
     */
    public void configureVideo(int width, int height, int fps, int bitrate, int iFrameInterval, int rotation) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.iFrameInterval = iFrameInterval;
        this.rotation = rotation;
    }

    public void startStream() {
        try {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new java.net.InetSocketAddress(server.port));
            serverSocket = socket;
        } catch (IOException e) {
            callback.onConnectionFailed(e.getMessage());
            return;
        }
        Thread accept = new Thread(this::acceptClients, "RtspServer");
        accept.setDaemon(true);
        accept.start();
    }

    public void stopStream() {
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public boolean isStreaming() {
        return serverSocket != null;
    }

    /**
     * Only the id is stored, for the SDP session name; RootEncoder switches the open camera.
     */
    public void selectCamera(String cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Fixed at false because this stub never records; RootEncoder reports true while recording to
     * a file.
     */
    public boolean isRecording() {
        return false;
    }

    /**
     * Does nothing here; RootEncoder stops and finishes a running recording.
     */
    public void stopRecord() {
    }

    public Server getServer() {
        return server;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    private void acceptClients() {
        ServerSocket socket;
        while ((socket = serverSocket) != null) {
            try {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> serve(client), "RtspClient");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One player: a request is a line, headers, a blank line; each gets its answer. */
    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = c.getOutputStream();
            String request;
            while ((request = in.readLine()) != null && isStreaming()) {
                if (request.isEmpty()) continue;
                String cSeq = "0", transport = "";
                for (String header; (header = in.readLine()) != null && !header.isEmpty(); ) {
                    String name = header.substring(0, Math.max(0, header.indexOf(':'))).trim();
                    String value = header.substring(header.indexOf(':') + 1).trim();
                    if (name.equalsIgnoreCase("CSeq")) cSeq = value;
                    if (name.equalsIgnoreCase("Transport")) transport = value;
                }
                String method = request.split(" ")[0];
                String reply;
                switch (method) {
                    case "OPTIONS":
                        reply = "RTSP/1.0 200 OK\r\nCSeq: " + cSeq + "\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n";
                        break;
                    case "DESCRIBE":
                        byte[] sdp = describe(c.getLocalAddress().getHostAddress()).getBytes(StandardCharsets.UTF_8);
                        reply = "RTSP/1.0 200 OK\r\nCSeq: " + cSeq + "\r\nContent-Base: " + server.getEndpoint()
                                + "\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length + "\r\n\r\n"
                                + new String(sdp, StandardCharsets.UTF_8);
                        break;
                    case "SETUP":
                        reply = "RTSP/1.0 200 OK\r\nCSeq: " + cSeq + "\r\nTransport: " + transport
                                + "\r\nSession: " + Integer.toHexString(c.hashCode()) + "\r\n\r\n";
                        break;
                    case "PLAY":
                    case "TEARDOWN":
                        reply = "RTSP/1.0 200 OK\r\nCSeq: " + cSeq + "\r\nSession: " + Integer.toHexString(c.hashCode()) + "\r\n\r\n";
                        break;
                    default:
                        reply = "RTSP/1.0 405 Method Not Allowed\r\nCSeq: " + cSeq + "\r\n\r\n";
                        break;
                }
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (method.equals("TEARDOWN")) return;
            }
        } catch (IOException ignored) {
            // the player went away
        }
    }

    /** The stream description: one H.264 video track at the configured size, rate and bitrate. */
    private String describe(String address) {
        return "v=0\r\n"
                + "o=- 0 0 IN IP4 " + address + "\r\n"
                + "s=camera " + cameraId + "\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "t=0 0\r\n"
                + "a=control:*\r\n"
                + "m=video 0 RTP/AVP 96\r\n"
                + "b=AS:" + bitrate / 1000 + "\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1\r\n"
                + "a=framesize:96 " + width + "-" + height + "\r\n"
                + "a=framerate:" + fps + "\r\n"
                + "a=control:streamid=0\r\n";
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

        /** A private (Wi-Fi style) IPv4 address first, else any other non-loopback one. */
        private static String localAddress() {
            String other = null;
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            if (address.isSiteLocalAddress()) return address.getHostAddress();
                            if (other == null) other = address.getHostAddress();
                        }
                    }
                }
            } catch (Exception e) {
                // falls through to the loopback address
            }
            return other != null ? other : "127.0.0.1";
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
