/*
 * Receiver stand-in, the control link's conversation (shared/notes/core.md §2.4): the password
 * step, client info answered with host info, refusals, rename and leaving.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

public class Control {
    /** The match code that this receiver's protocol version carries; the app requires its own. */
    static final int MATCH_CODE = 9;

    static void register() {
        Receiver.on("connectPassword/request", Control::password);
        Receiver.on("clientInfo", Control::clientInfo);
        Receiver.on("client/update", (link, message) -> link.phoneName = Receiver.string(message, "name"));
        Receiver.on("connection/stop", (link, message) -> link.close());
    }

    /** First words on a new link: a refusal when started with one, else whether a password is asked. */
    static void greet(Receiver.Link link) throws IOException {
        String refuse = Receiver.option("refuse", null);
        if (refuse != null) {
            forbid(link, refuse.equals("full") ? 0 : refuse.equals("denied") ? 1 : 2);
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("type", "connectPassword");
        message.addProperty("cmd", "authentication");
        message.addProperty("action", Receiver.options.containsKey("password"));
        link.send(message);
    }

    static void password(Receiver.Link link, JsonObject message) throws IOException {
        boolean right = Receiver.option("password", "").equals(Receiver.string(message, "password"));
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "connectPassword");
        reply.addProperty("cmd", "response");
        reply.addProperty("result", right ? "success" : "failed");
        link.send(reply);
    }

    static void clientInfo(Receiver.Link link, JsonObject message) throws IOException {
        link.phoneName = Receiver.string(message, "name");
        JsonObject host = new JsonObject();
        host.addProperty("type", "hostInfo");
        host.addProperty("protocolVersion", 1);
        // These values are fixed (an SDK level of 34, a 1920x1080 screen and one h264 format at 30
        // fps) where a real receiver reports its own; options set only the name, match code, uid
        // and sync mode.
        host.addProperty("androidSdkLevel", 34);
        host.addProperty("ifpName", Receiver.option("name", "Receiver"));
        host.addProperty("buildModel", "receiver stand-in");
        host.addProperty("screenWidth", 1920);
        host.addProperty("screenHeight", 1080);
        host.addProperty("clientIP", link.phoneAddress);
        host.addProperty("matchCode", Integer.parseInt(Receiver.option("match-code", String.valueOf(MATCH_CODE))));
        host.addProperty("uid", Receiver.option("uid", "receiver-1"));
        host.addProperty("synchronizationMode", Receiver.option("sync", "tcp"));
        JsonArray formats = new JsonArray();
        JsonObject format = new JsonObject();
        format.addProperty("width", 1920);
        format.addProperty("height", 1080);
        format.addProperty("fps", 30);
        format.addProperty("codec", "h264");
        formats.add(format);
        host.add("supportVideoFormat", formats);
        link.send(host);
    }

    static void forbid(Receiver.Link link, int reason) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("type", "connection");
        message.addProperty("cmd", "forbid");
        message.addProperty("action", reason);
        link.send(message);
    }
}
