/*
 * Stand-in for the app's outside servers: the geo-IP country lookup, the update (OTA) server and
 * the log-upload server. It is no part of the app. It serves HTTP on loopback only; the app's
 * setting "services_url" (PrefsStore.serviceUrl) points the app's URLs at it, keeping their paths:
 *   GET  /json/?key=K                          country lookup: {"countryCode","query"} for the caller
 *   GET  /tvservice_api/api/response.php?packageName=P&versionCode=V
 *                                              the update list: a newer version than V, if any
 *   POST /api/v1/log/upload/url                signed (Signature-Time, Signature = Base64 HMAC-SHA1
 *                                              of the time with the shared key): an upload URL
 *   PUT  /upload/ID/NAME                       takes the zip the upload URL names
 * Options: --port N (0: any)  --region-key K  --sign-key K  --country CC
 *          --latest NAME:CODE (none: no update)  --fail true (the update list answers 500; empty:
 *          200 with no body)
 * Commands on standard input change the same settings: "country CC", "latest NAME:CODE|none",
 * "fail true|false|empty", "quit". It logs each request ("<") and answer (">") on standard output.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Services {
    static final Map<String, String> options = new HashMap<>();
    static int port;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(options.getOrDefault("port", "0"))), 0);
        server.createContext("/json/", Services::country);
        server.createContext("/tvservice_api/api/response.php", Services::updateList);
        server.createContext("/api/v1/log/upload/url", Services::uploadUrl);
        server.createContext("/upload/", Services::upload);
        server.start();
        port = server.getAddress().getPort();
        log("port " + port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+", 2);
            if (words.length == 2) {
                options.put(words[0], words[1]);
            }
        }
        server.stop(0);
        System.exit(0);
    }

    static void log(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        log("> " + code + " " + body);
    }

    /** The caller's country: the one set for this stand-in, with the caller's address as "query". */
    static void country(HttpExchange exchange) throws IOException {
        log("< " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        JsonObject reply = new JsonObject();
        if (!options.getOrDefault("region-key", "").equals(query(exchange).get("key"))) {
            reply.addProperty("status", "fail");
            reply.addProperty("message", "invalid key");
            answer(exchange, 403, reply.toString());
            return;
        }
        reply.addProperty("status", "success");
        reply.addProperty("countryCode", options.getOrDefault("country", "US"));
        reply.addProperty("query", exchange.getRemoteAddress().getAddress().getHostAddress());
        answer(exchange, 200, reply.toString());
    }

    /** The update list: the latest version when its code is above the caller's versionCode. */
    static void updateList(HttpExchange exchange) throws IOException {
        log("< " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (options.getOrDefault("fail", "false").equals("true")
                || !"CheckAndroidVerInfo".equals(exchange.getRequestHeaders().getFirst("Action"))) {
            answer(exchange, 500, "");
            return;
        }
        if (options.getOrDefault("fail", "false").equals("empty")) {
            answer(exchange, 200, "");
            return;
        }
        Map<String, String> query = query(exchange);
        String[] latest = options.getOrDefault("latest", "none").split(":");
        JsonObject reply = new JsonObject();
        reply.addProperty("ResultCode", 0);
        long asked = Long.parseLong(query.getOrDefault("versionCode", "0"));
        if (latest.length == 2 && Long.parseLong(latest[1]) > asked) {
            JsonObject list = new JsonObject();
            list.addProperty("downloadLink", URLEncoder.encode("http://127.0.0.1:" + port + "/download/"
                    + query.get("packageName") + "-" + latest[0] + ".apk", StandardCharsets.UTF_8));
            list.addProperty("versionName", latest[0]);
            list.addProperty("versionCode", Long.parseLong(latest[1]));
            reply.add("getUpdateList", list);
        }
        answer(exchange, 200, reply.toString());
    }

    /** An upload URL for a request whose signature checks out with the shared key. */
    static void uploadUrl(HttpExchange exchange) throws IOException {
        String time = exchange.getRequestHeaders().getFirst("Signature-Time");
        String signature = exchange.getRequestHeaders().getFirst("Signature");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log("< POST " + exchange.getRequestURI() + " time=" + time + " " + body);
        boolean fresh = time != null && time.matches("\\d+")
                && Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(time)) < 300;
        if (!fresh || signature == null || !signature.trim().equals(sign(time))) {
            answer(exchange, 403, "{\"error\":\"bad signature\"}");
            return;
        }
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("upload_url", "http://127.0.0.1:" + port + "/upload/"
                + request.get("unique_id").getAsString() + "/" + request.get("log_file").getAsString());
        answer(exchange, 200, reply.toString());
    }

    static String sign(String time) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(options.getOrDefault("sign-key", "").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(time.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the zip and logs its entries: "uploaded NAME BYTES entry=size ...". */
    static void upload(HttpExchange exchange) throws IOException {
        byte[] zip = exchange.getRequestBody().readAllBytes();
        log("< " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + zip.length + " bytes");
        if (!exchange.getRequestMethod().equals("PUT")) {
            answer(exchange, 405, "");
            return;
        }
        StringBuilder entries = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.append(' ').append(entry.getName()).append('=').append(in.readAllBytes().length);
            }
        }
        String path = exchange.getRequestURI().getPath();
        // Nothing is kept. The zip is read only for its entry names and sizes. A body with no
        // readable entry gets 400, and any other gets 200.
        answer(exchange, entries.length() == 0 ? 400 : 200, "");
        log("uploaded " + path.substring(path.lastIndexOf('/') + 1) + " " + zip.length + entries);
    }
}
