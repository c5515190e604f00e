/*
 * Receiver stand-in, the phone's camera sent to the receiver (shared/notes/casting.md §2.2, §2.5):
 * "ready" after a startCall up, the offer's video codec order logged and answered, and an RTSP
 * player that opens the phone's startCallRtsp URL, logs the stream description and ends on
 * stopCallRtsp. playMedia and the rest are logged by Receiver itself.
 */
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CameraCast {
    static final Map<Receiver.Link, Socket> players = new ConcurrentHashMap<>();

    static void register() {
        Receiver.on("startCall", CameraCast::startCall);
        Receiver.on("offer", CameraCast::offer);
        Receiver.on("startCallRtsp", (link, message) -> Receiver.thread(() -> play(link, Receiver.string(message, "uri"))));
        Receiver.on("stopCallRtsp", (link, message) -> stop(link));
    }

    /** The phone sends: the receiver is ready to take its offer. */
    static void startCall(Receiver.Link link, JsonObject message) throws IOException {
        if ("up".equals(Receiver.string(message, "direction"))) {
            JsonObject ready = new JsonObject();
            ready.addProperty("type", "ready");
            link.send(ready);
        }
    }

    /** Logs the video payloads in the offer's order and answers with the offer's media, receive-only. */
    static void offer(Receiver.Link link, JsonObject message) throws IOException {
        String sdp = Receiver.string(message, "sdp");
        StringBuilder codecs = new StringBuilder();
        StringBuilder answer = new StringBuilder();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=video ")) {
                for (String payload : line.split(" ", 4)[3].split(" ")) {
                    for (String map : sdp.split("\r\n")) {
                        if (map.startsWith("a=rtpmap:" + payload + " ")) codecs.append(map.split(" ")[1].split("/")[0]).append(' ');
                    }
                }
            }
            // The answer is the offer's own text with sendrecv and sendonly turned to recvonly; a
            // real WebRTC peer puts its own codec choice, ICE and fingerprint lines in its answer,
            // while this one copies the phone's.
            answer.append(line.replace("a=sendrecv", "a=recvonly").replace("a=sendonly", "a=recvonly")).append("\r\n");
        }
        Receiver.log("offer video codecs: " + codecs.toString().trim());
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "answer");
        reply.addProperty("sdp", answer.toString());
        link.send(reply);
    }

    /** An RTSP player: OPTIONS, DESCRIBE (the description logged), SETUP, PLAY. */
    static void play(Receiver.Link link, String uri) {
        try {
            URI address = URI.create(uri);
            Socket socket = new Socket(address.getHost(), address.getPort());
            players.put(link, socket);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] requests = {"OPTIONS", "DESCRIBE", "SETUP", "PLAY"};
            for (int i = 0; i < requests.length; i++) {
                String target = requests[i].equals("SETUP") ? uri + "streamid=0" : uri;
                // Unlike a real player, nothing here listens on the client ports that SETUP names,
                // so no RTP is taken in; only the four RTSP replies are read and logged.
                String extra = requests[i].equals("SETUP") ? "Transport: RTP/AVP;unicast;client_port=5000-5001\r\n" : "";
                write(socket, requests[i] + " " + target + " RTSP/1.0\r\nCSeq: " + (i + 1) + "\r\n" + extra + "\r\n");
                String status = in.readLine();
                int length = 0;
                for (String header; (header = in.readLine()) != null && !header.isEmpty(); ) {
                    if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
                }
                char[] body = new char[length];
                for (int read = 0; read < length; ) read += in.read(body, read, length - read);
                Receiver.log("rtsp " + requests[i] + " " + status + (length > 0 ? " " + new String(body).replace("\r\n", " | ") : ""));
            }
        } catch (IOException | RuntimeException e) {
            Receiver.log("rtsp " + uri + ": " + e.getMessage());
        }
    }

    static void stop(Receiver.Link link) {
        Socket socket = players.remove(link);
        if (socket == null) return;
        try (Socket s = socket) {
            write(s, "TEARDOWN * RTSP/1.0\r\nCSeq: 5\r\n\r\n");
            Receiver.log("rtsp TEARDOWN " + new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
        } catch (IOException e) {
            Receiver.log("rtsp teardown: " + e.getMessage());
        }
    }

    static void write(Socket socket, String text) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
