/*
 * Receiver stand-in, the host's part (shared/notes/media-control.md §2.3, core.md §2.6): the host
 * role asked for and handed over, the list of linked clients that it keeps and changes as the host
 * asks, the host settings, do-not-disturb and synchronize, and the smart-control remote: volume,
 * the app list with the icons it serves over HTTP, starting an app, and the voice file it fetches
 * from the phone's HTTP server. Keys, text, touches and zooms are logged as every line is.
 * Options: --host deny   refuses the host role.
 * The other devices in the room (the clients besides the linked phone) start as three entries
 * that the host may change or disconnect; the phone joins the list when it becomes host.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class Host {
    /** The port of the app icons this receiver serves. */
    static final int ICON_PORT = 8090;
    /**
     * Two made-up apps stand in for a receiver's installed ones, and their package names are all
     * that a startApp request is matched against.
     */
    static final String[][] APPS = {{"Browser", "org.receiver.browser", "org.receiver.browser.Main"},
            {"Whiteboard", "org.receiver.board", "org.receiver.board.Main"}};

    static final JsonArray clients = new JsonArray();
    static volatile Receiver.Link host;
    static String mode = "fullscreen";
    static boolean mirrorConfirm = true, connectionWindow = false, foreground = true, doNotDisturb, synchronize;
    static int volume = 40;
    static boolean iconsServed;

    static void register() {
        clients.add(client("Laptop", "10.77.0.11", 1, 0));
        clients.add(client("Tablet", "10.77.0.12", 2, null));
        clients.add(client("Phone B", "10.77.0.13", 5, null));
        Receiver.on("hostController/transfer", Host::transfer);
        Receiver.on("hostController/clientRefresh", Host::clientRefresh);
        Receiver.on("hostController/hostRefresh", Host::hostRefresh);
        Receiver.on("hostController/connection", Host::connection);
        // Nothing is drawn on this receiver, so clearing annotations is only logged.
        Receiver.on("hostController/clearAnnotation", (link, message) -> Receiver.log("annotations cleared"));
        Receiver.on("hostController/allApps", Host::allApps);
        Receiver.on("doNotDisturb/status", (link, message) -> {
            doNotDisturb = message.get("action").getAsBoolean();
            link.send(status("doNotDisturb", doNotDisturb));
        });
        Receiver.on("synchronize/status", (link, message) -> {
            synchronize = message.get("action").getAsBoolean();
            link.send(status("synchronize", String.valueOf(synchronize)));
        });
        Receiver.on("audio/volume", (link, message) -> {
            // Unlike a real receiver, no sound gets louder or quieter: the value is only clamped
            // to 0..100 (130 becomes 100, -5 becomes 0), kept for the next host approval and
            // logged.
            volume = Math.max(0, Math.min(100, message.get("value").getAsInt()));
            Receiver.log("volume " + volume);
        });
        Receiver.on("audioFile", Host::audioFile);
    }

    static JsonObject client(String name, String ip, int status, Integer display) {
        JsonObject client = new JsonObject();
        client.addProperty("name", name);
        client.addProperty("ip", ip);
        client.addProperty("uid", "uid-" + ip);
        client.addProperty("status", status);
        client.addProperty("annotation", false);
        client.addProperty("touch", false);
        client.addProperty("visible", true);
        if (display != null) {
            client.addProperty("display", display);
        }
        return client;
    }

    static JsonObject message(String cmd, String action) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "hostController");
        message.addProperty("cmd", cmd);
        if (action != null) {
            message.addProperty("action", action);
        }
        return message;
    }

    static JsonObject status(String type, Object action) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("cmd", "status");
        if (action instanceof Boolean) {
            message.addProperty("action", (Boolean) action);
        } else {
            message.addProperty("action", action.toString());
        }
        return message;
    }

    /** The host role: asked for by a phone, handed on, given up; the answers of a host are logged. */
    static synchronized void transfer(Receiver.Link link, JsonObject message) throws IOException {
        String action = Receiver.string(message, "action");
        String ip = Receiver.string(message, "ip");
        boolean own = ip == null || ip.equals(link.phoneAddress);
        if (!"request".equals(action) || !own) {
            // The host's answer to another client's request, its abandon, or its hand-over.
            if ("abandon".equals(action) || "transfer".equals(action) || ("approve".equals(action) && link == host)) {
                host = null;
            }
            Receiver.log("host " + action + " from " + link.phoneAddress + (own ? "" : " for " + Receiver.string(message, "name")));
            return;
        }
        if ("deny".equals(Receiver.option("host", "approve"))) {
            link.send(message("transfer", "deny"));
            return;
        }
        host = link;
        JsonObject self = find(link.phoneAddress);
        if (self == null) {
            self = client(link.phoneName, link.phoneAddress, 6, null);
            self.addProperty("uid", Receiver.string(message, "uid"));
            clients.add(self);
        }
        JsonObject approve = message("transfer", "approve");
        approve.addProperty("mode", mode);
        approve.addProperty("total", clients.size());
        JsonObject data = new JsonObject();
        data.add("list", clients);
        approve.add("data", data);
        approve.addProperty("audioVolume", volume);
        approve.addProperty("audioAssistant", true);
        approve.addProperty("mirrorConfirm", mirrorConfirm);
        approve.addProperty("mirrorConfirmEnable", true);
        approve.addProperty("connectionWindow", connectionWindow);
        approve.addProperty("connectionWindowEnable", true);
        approve.addProperty("synchronizationEnable", true);
        approve.addProperty("ams", true);
        approve.addProperty("supportMode", "floating");
        approve.addProperty("supportRecentTask", true);
        approve.addProperty("supportAllApps", true);
        approve.addProperty("splitMode", "smart");
        approve.addProperty("splitCount", 4);
        approve.addProperty("isForeground", foreground);
        approve.addProperty("isLandscape", true);
        approve.addProperty("isRestrictedUser", false);
        link.send(approve);
    }

    static JsonObject find(String ip) {
        for (JsonElement element : clients) {
            if (ip != null && ip.equals(Receiver.string(element.getAsJsonObject(), "ip"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    static synchronized void sendClients(Receiver.Link link) throws IOException {
        JsonObject refresh = message("clientRefresh", null);
        refresh.add("list", clients);
        link.send(refresh);
    }

    /** The host sets one client's permissions: the kept entry takes them and the list goes back. */
    static synchronized void clientRefresh(Receiver.Link link, JsonObject message) throws IOException {
        JsonObject client = find(Receiver.string(message, "ip"));
        if (client == null) {
            return;
        }
        for (String key : new String[]{"status", "annotation", "touch", "visible", "display"}) {
            if (message.has(key)) {
                client.add(key, message.get(key));
            }
        }
        Receiver.log("client " + client);
        sendClients(link);
    }

    /** Layout and settings from the host; the receiver answers with what it now shows. */
    static synchronized void hostRefresh(Receiver.Link link, JsonObject message) throws IOException {
        if (message.has("mode")) {
            mode = message.get("mode").getAsString();
            Receiver.log("layout " + mode + (message.has("name") ? " floating " + Receiver.string(message, "name") : ""));
        }
        if (message.has("mirrorConfirm")) {
            mirrorConfirm = message.get("mirrorConfirm").getAsBoolean();
        }
        if (message.has("connectionWindow")) {
            connectionWindow = message.get("connectionWindow").getAsBoolean();
        }
        if (message.has("isForeground")) {
            foreground = message.get("isForeground").getAsBoolean();
        }
        Receiver.log("settings mirrorConfirm " + mirrorConfirm + " connectionWindow " + connectionWindow);
        JsonObject reply = message("hostRefresh", null);
        reply.addProperty("mode", mode);
        reply.addProperty("mirrorConfirm", mirrorConfirm);
        reply.addProperty("connectionWindow", connectionWindow);
        reply.addProperty("ams", true);
        reply.addProperty("splitMode", "smart");
        reply.addProperty("splitCount", 4);
        reply.addProperty("isForeground", foreground);
        link.send(reply);
    }

    /** The host disconnects one client or all of them but itself. */
    static synchronized void connection(Receiver.Link link, JsonObject message) throws IOException {
        String action = Receiver.string(message, "action");
        for (int i = clients.size() - 1; i >= 0; i--) {
            String ip = Receiver.string(clients.get(i).getAsJsonObject(), "ip");
            if (!ip.equals(link.phoneAddress) && ("disconnectAll".equals(action) || ip.equals(Receiver.string(message, "ip")))) {
                clients.remove(i);
            }
        }
        Receiver.log("clients left " + clients.size());
        sendClients(link);
    }

    /** The apps installed on this receiver, each with the URL of its icon; or one of them started. */
    static synchronized void allApps(Receiver.Link link, JsonObject message) throws IOException {
        if (!iconsServed) {
            iconsServed = true;
            Receiver.thread(Host::serveIcons);
        }
        if ("startApp".equals(Receiver.string(message, "action"))) {
            // No app is launched here: the package name is only matched against APPS, so the
            // result is true for the two listed packages and false for any other.
            boolean found = false;
            for (String[] app : APPS) {
                found |= app[1].equals(Receiver.string(message, "packageName"));
            }
            Receiver.log("start app " + Receiver.string(message, "packageName") + (found ? "" : " (not installed)"));
            JsonObject result = message("allApps", "startApp");
            result.addProperty("result", found);
            link.send(result);
            return;
        }
        JsonArray list = new JsonArray();
        for (String[] app : APPS) {
            JsonObject entry = new JsonObject();
            entry.addProperty("appName", app[0]);
            entry.addProperty("packageName", app[1]);
            entry.addProperty("className", app[2]);
            entry.addProperty("appIcon", "http://" + Receiver.option("address", "127.0.0.1") + ":" + ICON_PORT + "/icon/" + app[1] + ".png");
            list.add(entry);
        }
        JsonObject response = message("allApps", "response");
        response.add("list", list);
        link.send(response);
    }

    /** The voice message: the file is fetched from the phone's HTTP server and its size logged. */
    static void audioFile(Receiver.Link link, JsonObject message) {
        String url = Receiver.string(message, "url");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            byte[] head = new byte[4];
            long size = 0;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (size < 4) {
                        System.arraycopy(buffer, 0, head, (int) size, (int) Math.min(read, 4 - size));
                    }
                    size += read;
                }
            }
            // The voice file is only read to count its bytes and keep its first four, which are
            // logged as text; unlike a real receiver, it is never played.
            Receiver.log("audio fetched " + size + " bytes " + connection.getContentType() + " " + new String(head, "ISO-8859-1"));
        } catch (IOException e) {
            Receiver.log("audio fetch failed " + url + ": " + e.getMessage());
        }
    }

    /** Serves each app's icon as a small PNG, on a daemon thread so that it never keeps this program alive. */
    static void serveIcons() {
        try (ServerSocket server = new ServerSocket(ICON_PORT)) {
            while (true) {
                try (Socket socket = server.accept()) {
                    String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    String name = request == null ? "" : request.split(" ")[1];
                    BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                    for (int x = 0; x < 48; x++) {
                        for (int y = 0; y < 48; y++) {
                            // Every icon is a 48x48 square of one colour taken from the request
                            // path's hash, with 0x404040 ORed in so each channel is at least 64,
                            // rather than the app's real icon.
                            image.setRGB(x, y, name.hashCode() | 0x404040);
                        }
                    }
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    png.writeTo(out);
                    out.flush();
                    Receiver.log("icon served " + name);
                } catch (IOException | RuntimeException e) {
                    Receiver.log("icon request: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            Receiver.log("icon server: " + e.getMessage());
        }
    }
}
