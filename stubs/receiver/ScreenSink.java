/*
 * Receiver stand-in, the sink of the phone's screen upload over TCP (shared/notes/casting.md
 * §2.4): it accepts the upload on 6788, logs each link, counts the bytes it gets and logs the count
 * when the link closes ("upload closed ADDRESS N bytes"). On the first upload link of a cast (until
 * the phone's stopCallTcp) it sends its cast parameters over that phone's control link, as a
 * receiver does: the scale of the phone's capture size (--cast-resolution, default 1.0), the frame
 * rate (--cast-fps, default 30) and the bit rate range. It holds 6788 from its start, so the network test's TCP check is accepted here.
 */
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ScreenSink {
    static final int UPLOAD_PORT = 6788;
    /** The phones whose cast got its parameters; the encoder's restart links again within the cast. */
    static final Set<String> casting = ConcurrentHashMap.newKeySet();

    static void register() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(UPLOAD_PORT));
        Receiver.thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Receiver.thread(() -> receive(socket));
                } catch (IOException e) {
                    Receiver.log("upload accept failed: " + e.getMessage());
                    return;
                }
            }
        });
    }

    static void receive(Socket socket) {
        String phone = socket.getInetAddress().getHostAddress();
        Receiver.log("upload linked " + phone);
        long bytes = 0;
        try (InputStream in = socket.getInputStream()) {
            if (casting.add(phone)) {
                sendParameters(phone);
            }
            byte[] buffer = new byte[64 * 1024];
            // The screen stream is only counted and then dropped; nothing is decoded or shown, as
            // a real receiver would do with the phone's screen.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes += n;
            }
        } catch (IOException e) {
            Receiver.log("upload " + phone + ": " + e.getMessage());
        }
        Receiver.log("upload closed " + phone + " " + bytes + " bytes");
    }

    static void sendParameters(String phone) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("type", "cast");
        message.addProperty("cmd", "parameter");
        message.addProperty("resolution", Double.parseDouble(Receiver.option("cast-resolution", "1.0")));
        message.addProperty("fps", Integer.parseInt(Receiver.option("cast-fps", "30")));
        message.addProperty("minimumBitrate", 1000000);
        message.addProperty("maximumBitrate", 4000000);
        for (Receiver.Link link : Receiver.links) {
            if (link.phoneAddress.equals(phone)) {
                link.send(message);
            }
        }
    }
}
