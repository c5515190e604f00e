/*
 * Receiver stand-in: a plain stand-in of the screen-sharing receiver device that the app links to.
 * It is no part of the app. start.sh runs it in a network namespace of its own, so that it and the
 * phone each have their own address, as two devices do. It logs every line it gets ("<") and sends
 * (">") on standard output, and takes commands on standard input, as a person at the receiver
 * would act:
 *   send JSON        sends the line to every linked phone
 *   mute / unmute    stops / resumes answering the heartbeat
 *   forbid N         refuses every linked phone (0 full, 1 denied, 2 do-not-disturb)
 *   payload {fields} logs the sealed Wi-Fi record of its QR code, NFC tag and BLE (Payload.java)
 *   quit
 * Each job's part registers its message handlers in main (Control is the control link itself).
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Receiver {
    /** Handles one JSON line from a phone. */
    public interface Handler {
        void handle(Link link, JsonObject message) throws IOException;
    }

    public static final int CONTROL_PORT = 8888;
    public static final int SEARCH_PORT = 20002;

    /** Settings from the command line: --name, --password, --refuse, --address, --word, … */
    public static final Map<String, String> options = new HashMap<>();
    public static final List<Link> links = new CopyOnWriteArrayList<>();
    static final Map<String, Handler> handlers = new HashMap<>();
    static volatile boolean muted;

    /** Answers one JSON datagram on the device search port, through that port's socket. */
    public interface DatagramHandler {
        void handle(DatagramSocket socket, SocketAddress sender, JsonObject message);
    }

    static final Map<String, DatagramHandler> datagramHandlers = new HashMap<>();

    /** Registers a handler for the datagrams of a "type" on the device search port. */
    public static void onDatagram(String type, DatagramHandler handler) {
        datagramHandlers.put(type, handler);
    }

    /** Registers a handler for a message "type", or for "type/cmd". */
    public static void on(String key, Handler handler) {
        handlers.put(key, handler);
    }

    public static String option(String name, String fallback) {
        return options.getOrDefault(name, fallback);
    }

    public static void log(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    /** Ends the whole program when the commands end or the start fails: no server thread outlives it. */
    public static void main(String[] args) throws Exception {
        try {
            run(args);
        } finally {
            System.exit(0);
        }
    }

    static void run(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Control.register();
        ScreenSink.register();
        NetworkTest.register();
        Host.register();
        Media.register();
        CameraCast.register();
        Mirror.register(); // last: it hands a startCall that is not "down" to the handler before it

        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(CONTROL_PORT));
        DatagramSocket search = new DatagramSocket(null);
        search.setReuseAddress(true);
        search.setBroadcast(true);
        search.bind(new InetSocketAddress(SEARCH_PORT));
        thread(() -> acceptLinks(server));
        thread(() -> answerSearches(search));

        String address = option("address", "127.0.0.1");
        log("address " + address);
        log("pairing code " + PairingCode.of(address));
        log("ready");
        readCommands();
    }

    static void thread(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    static void acceptLinks(ServerSocket server) {
        while (true) {
            try {
                Link link = new Link(server.accept());
                links.add(link);
                thread(link::run);
            } catch (IOException e) {
                log("accept failed: " + e.getMessage());
                return;
            }
        }
    }

    /** Discovery: a search request on the device search port is answered with this receiver's name. */
    static void answerSearches(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                log("< udp " + packet.getAddress().getHostAddress() + " " + text);
                JsonObject message = parse(text);
                DatagramHandler datagramHandler = message == null ? null : datagramHandlers.get(string(message, "type"));
                if (datagramHandler != null) {
                    datagramHandler.handle(socket, packet.getSocketAddress(), message);
                    continue;
                }
                if (message == null || !"search".equals(string(message, "type"))) {
                    continue;
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("type", option("word", ""));
                reply.addProperty("name", option("name", "Receiver"));
                reply.addProperty("uid", option("uid", "receiver-1"));
                byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                log("> udp " + packet.getAddress().getHostAddress() + " " + reply);
            } catch (IOException e) {
                log("search socket: " + e.getMessage());
                return;
            }
        }
    }

    static void readCommands() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                return;
            } else if (line.equals("mute")) {
                muted = true;
            } else if (line.equals("unmute")) {
                muted = false;
            } else if (line.startsWith("forbid ")) {
                for (Link link : links) {
                    Control.forbid(link, Integer.parseInt(line.substring(7).trim()));
                }
            } else if (line.startsWith("payload")) {
                Payload.show(line.substring(7).trim());
            } else if (line.startsWith("send ")) {
                for (Link link : links) {
                    link.send(line.substring(5).trim());
                }
            } else if (!line.isEmpty()) {
                log("unknown command: " + line);
            }
        }
    }

    static JsonObject parse(String text) {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String string(JsonObject message, String key) {
        return message.has(key) && !message.get(key).isJsonNull() ? message.get(key).getAsString() : null;
    }

    /** One phone's control link: a line of text a message, "hi" answered by "ack". */
    public static class Link {
        final Socket socket;
        final BufferedWriter out;
        /** The phone's address as this receiver sees it. */
        public final String phoneAddress;
        public volatile String phoneName;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            this.phoneAddress = socket.getInetAddress().getHostAddress();
        }

        public synchronized void send(String line) throws IOException {
            out.write(line);
            out.write('\n');
            out.flush();
            if (!line.equals("ack")) {
                log("> " + phoneAddress + " " + line);
            }
        }

        public void send(JsonObject message) throws IOException {
            send(message.toString());
        }

        public void close() {
            links.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        void run() {
            log("linked " + phoneAddress);
            try {
                Control.greet(this);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.equals("hi")) {
                        if (!muted) {
                            send("ack");
                        }
                        continue;
                    }
                    log("< " + phoneAddress + " " + line);
                    JsonObject message = parse(line);
                    if (message == null) {
                        continue;
                    }
                    String type = string(message, "type");
                    Handler handler = handlers.get(type + "/" + string(message, "cmd"));
                    if (handler == null) {
                        handler = handlers.get(type);
                    }
                    if (handler != null) {
                        handler.handle(this, message);
                    }
                }
            } catch (IOException e) {
                log("link " + phoneAddress + ": " + e.getMessage());
            } finally {
                close();
                log("unlinked " + phoneAddress);
            }
        }
    }
}
