/*
 * Receiver stand-in, the receiver's side of the app's network test (shared/notes/search-network.md
 * §2): on the device search port, the handshake ("start" answered by "ready" with the phone's
 * address as seen here and --mira-identifier, default empty), the "syn" probe answered by "ack", and "url_test": it fetches the phone's
 * URL and answers with the result. On the first handshake it opens the ports that the test checks
 * (TCP connect, UDP syn/ack), skipping any that another part already holds, and its HTTP server on
 * 8080, which gives a uuid at /getuuid and, for that uuid, --speed-bytes bytes (default 16 MiB) at
 * /android, for the throughput test. The namespace's kernel answers the ping by itself.
 */
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class NetworkTest {
    static final int HTTP_PORT = 8080;
    static final int[] TCP_PORTS = {6788, 6789, 7236, 7250, 8008, 8009, 50000};
    static final int[][] UDP_RANGES = {{9980, 9998}, {65435, 65535}};

    static String type;
    static volatile String uuid;
    static boolean portsOpen;
    static volatile boolean fetching;

    static void register() {
        type = Receiver.option("word", "") + "_network_test";
        Receiver.onDatagram(type, NetworkTest::answer);
    }

    static void answer(DatagramSocket socket, SocketAddress sender, JsonObject message) {
        String action = Receiver.string(message, "action");
        JsonObject reply = new JsonObject();
        reply.addProperty("type", type);
        if ("start".equals(action)) {
            openPorts();
            reply.addProperty("action", "ready");
            reply.addProperty("clientIP", ((InetSocketAddress) sender).getAddress().getHostAddress());
            reply.addProperty("miraIdentifier", Receiver.option("mira-identifier", ""));
            send(socket, sender, reply);
        } else if ("syn".equals(action)) {
            reply.addProperty("action", "ack");
            reply.addProperty("port", Receiver.SEARCH_PORT);
            send(socket, sender, reply);
        } else if ("url_test".equals(action) && !fetching) {
            // The phone repeats the request every second; one fetch answers them all.
            fetching = true;
            String url = Receiver.string(message, "url");
            Receiver.thread(() -> {
                reply.addProperty("action", "url_test");
                reply.addProperty("result", fetch(url) ? "success" : "fail");
                send(socket, sender, reply);
                fetching = false;
            });
        }
    }

    /** True when the URL answers 200 with a body. */
    static boolean fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int code = connection.getResponseCode();
            long bytes = 0;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes += n;
                }
            }
            Receiver.log("url_test GET " + url + " " + code + " " + bytes + " bytes");
            return code == 200 && bytes > 0;
        } catch (IOException | IllegalArgumentException e) {
            Receiver.log("url_test GET " + url + " failed: " + e.getMessage());
            return false;
        }
    }

    static void send(DatagramSocket socket, SocketAddress to, JsonObject reply) {
        byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, to));
            Receiver.log("> udp " + ((InetSocketAddress) to).getAddress().getHostAddress() + " " + reply);
        } catch (IOException e) {
            Receiver.log("network test reply: " + e.getMessage());
        }
    }

    static void giveUuid(HttpExchange exchange) throws IOException {
        Receiver.log("< http " + exchange.getRequestURI());
        uuid = UUID.randomUUID().toString();
        byte[] body = (uuid + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void giveData(HttpExchange exchange) throws IOException {
        Receiver.log("< http " + exchange.getRequestURI());
        String query = exchange.getRequestURI().getQuery();
        if (uuid == null || !("uuid=" + uuid).equals(query)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = Long.parseLong(Receiver.option("speed-bytes", String.valueOf(16 << 20)));
        exchange.sendResponseHeaders(200, length);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = length; left > 0; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
        }
    }

    /**
     * Opens the checked ports once: HTTP, TCP listeners that accept and close, UDP syn answered by
     * ack.
     */
    static synchronized void openPorts() {
        if (portsOpen) {
            return;
        }
        portsOpen = true;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
            server.createContext("/getuuid", NetworkTest::giveUuid);
            server.createContext("/android", NetworkTest::giveData);
            server.start();
        } catch (IOException e) {
            Receiver.log("network test http " + HTTP_PORT + ": " + e.getMessage());
        }
        for (int port : TCP_PORTS) {
            try {
                ServerSocket server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(port));
                Receiver.thread(() -> {
                    while (true) {
                        try {
                            server.accept().close();
                        } catch (IOException e) {
                            return;
                        }
                    }
                });
            } catch (IOException e) {
                Receiver.log("network test tcp " + port + " held elsewhere: " + e.getMessage());
            }
        }
        try {
            Selector selector = Selector.open();
            for (int[] range : UDP_RANGES) {
                for (int port = range[0]; port <= range[1]; port++) {
                    try {
                        DatagramChannel channel = DatagramChannel.open();
                        channel.bind(new InetSocketAddress(port));
                        channel.configureBlocking(false);
                        channel.register(selector, SelectionKey.OP_READ, port);
                    } catch (IOException e) {
                        Receiver.log("network test udp " + port + " held elsewhere: " + e.getMessage());
                    }
                }
            }
            Receiver.thread(() -> answerSyns(selector));
        } catch (IOException e) {
            Receiver.log("network test udp: " + e.getMessage());
        }
    }

    static void answerSyns(Selector selector) {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        while (true) {
            try {
                selector.select();
                for (SelectionKey key : selector.selectedKeys()) {
                    DatagramChannel channel = (DatagramChannel) key.channel();
                    buffer.clear();
                    SocketAddress sender = channel.receive(buffer);
                    if (sender == null) {
                        continue;
                    }
                    JsonObject message = Receiver.parse(new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8));
                    if (message == null || !type.equals(Receiver.string(message, "type")) || !"syn".equals(Receiver.string(message, "action"))) {
                        continue;
                    }
                    JsonObject reply = new JsonObject();
                    reply.addProperty("type", type);
                    reply.addProperty("action", "ack");
                    reply.addProperty("port", (int) key.attachment());
                    byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                    channel.send(ByteBuffer.wrap(data), sender);
                }
                selector.selectedKeys().clear();
            } catch (IOException e) {
                Receiver.log("network test udp: " + e.getMessage());
                return;
            }
        }
    }
}
