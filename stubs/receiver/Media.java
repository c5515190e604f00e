/*
 * Receiver stand-in, the media share (shared/notes/media-control.md §2): it answers a castRequest
 * (--cast-answer approve|deny|cancel|close|forbid|none, default approve; --forbid-type for
 * forbid), fetches each URL it is given from the phone's HTTP server at the phone's own address
 * and logs "fetched PATH STATUS BYTES", reports playback status and time lines, and answers a
 * screenshot request with a URL on a small HTTP server of its own (--screenshot-port, default
 * 8091), or with an errCode when started with --screenshot-error N. A swipe from its side is
 * the "send" command with {"type":..,"mediaType":..,"index":N}.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;

import javax.imageio.ImageIO;

public class Media {
    /** The playback position this receiver reports, in ms. */
    static volatile int timeMs;
    static HttpServer screenshots;

    static void register() {
        Receiver.on("castRequest/request", Media::castRequest);
        Receiver.on("playMedia", Media::playMedia);
        Receiver.on("pauseMedia", (link, message) -> status(link, "pause", 0));
        Receiver.on("resumeMedia", (link, message) -> status(link, "play", 60000));
        Receiver.on("seekMedia", (link, message) -> {
            timeMs = message.get("timeMs").getAsInt();
            time(link);
        });
        Receiver.on("screenshot", Media::screenshot);
    }

    static void castRequest(Receiver.Link link, JsonObject message) throws IOException {
        fetch(link, Receiver.string(message, "url"));
        String answer = Receiver.option("cast-answer", "approve");
        if (answer.equals("none")) {
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "castRequest");
        reply.addProperty("cmd", "response");
        reply.addProperty("action", answer);
        if (answer.equals("forbid")) {
            reply.addProperty("forbidType", Receiver.option("forbid-type", "all"));
        }
        link.send(reply);
    }

    /** A playlist page: the item at the index (or the page's first) is fetched and played. */
    static void playMedia(Receiver.Link link, JsonObject message) throws IOException {
        if (!message.has("data")) {
            status(link, "play", 60000);
            return;
        }
        JsonArray list = message.getAsJsonObject("data").getAsJsonArray("list");
        int at = message.get("index").getAsInt() - (message.get("currentPartition").getAsInt() - 1) * 200;
        JsonObject item = list.get(at >= 0 && at < list.size() ? at : 0).getAsJsonObject();
        if (fetch(link, Receiver.string(item, "url")) > 0) {
            timeMs = message.get("startTimeMs").getAsInt();
            // The file is fetched but never decoded, so the status always says play with a fixed
            // 60000 ms duration whatever its length, and the time is the start the phone asked
            // for.
            status(link, "play", 60000);
            time(link);
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("type", "playbackError");
            error.addProperty("category", "mediaPlaybackError");
            error.addProperty("errorCode", 1);
            link.send(error);
        }
    }

    /** GETs the path of the URL from the phone's HTTP server, at the address the link comes from. */
    static int fetch(Receiver.Link link, String url) {
        if (url == null) {
            return 0;
        }
        String path = URI.create(url).getRawPath();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + link.phoneAddress + ":8080" + path).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            int bytes = 0;
            try (InputStream in = connection.getInputStream()) {
                bytes = in.readAllBytes().length;
            }
            // The phone's server answers a failure with a 200 text or HTML page, which is no media.
            if (type != null && (type.startsWith("text/"))) {
                bytes = 0;
            }
            Receiver.log("fetched " + path + " " + status + " " + bytes);
            return status / 100 == 2 ? bytes : 0;
        } catch (IOException e) {
            Receiver.log("fetch " + path + " failed: " + e.getMessage());
            return 0;
        }
    }

    static void status(Receiver.Link link, String status, int duration) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("type", "playbackStatus");
        message.addProperty("status", status);
        message.addProperty("timeMs", timeMs);
        message.addProperty("duration", duration);
        link.send(message);
    }

    static void time(Receiver.Link link) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("type", "playbackTime");
        message.addProperty("timeMs", timeMs);
        link.send(message);
    }

    /** The screen is drawn as a JPEG and served once on this receiver's own address. */
    static synchronized void screenshot(Receiver.Link link, JsonObject message) throws IOException {
        String error = Receiver.option("screenshot-error", null);
        if (error != null) {
            JsonObject reply = new JsonObject();
            reply.addProperty("type", "screenshot");
            reply.add("callbackId", message.get("callbackId"));
            reply.addProperty("errCode", Integer.parseInt(error));
            link.send(reply);
            return;
        }
        int port = Integer.parseInt(Receiver.option("screenshot-port", "8091"));
        if (screenshots == null) {
            // Unlike a real screenshot, this is one flat-coloured 192x108 JPEG made once, and the
            // server then answers every path with it.
            BufferedImage image = new BufferedImage(192, 108, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(0x2060a0));
            graphics.fillRect(0, 0, 192, 108);
            graphics.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            byte[] data = jpeg.toByteArray();
            screenshots = HttpServer.create(new InetSocketAddress(Receiver.option("address", "127.0.0.1"), port), 0);
            screenshots.createContext("/", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
                exchange.close();
                Receiver.log("served screenshot " + data.length);
            });
            screenshots.start();
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "screenshot");
        reply.add("callbackId", message.get("callbackId"));
        reply.addProperty("url", "http://" + Receiver.option("address", "127.0.0.1") + ":" + port + "/screenshot.jpg");
        link.send(reply);
    }
}
