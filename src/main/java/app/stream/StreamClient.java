/*
 * Wraps a Java-WebSocket client that connects on construction. On each open, it sends a JSON
 * synchronization request carrying the configured uid. Every binary message is forwarded to the
 * FrameSink as a byte array, while text messages are only logged. Abnormal closes start reconnects
 * on a fresh thread, and any error closes the client for good. close marks the instance closed,
 * drops the sink, and closes and discards the socket.
 */
package app.stream;

import app.cast.AppConfig;

import com.brarovex.qshare.bean.cast.CastRequest;
import com.google.gson.Gson;

import org.java_websocket.client.WebSocketClient;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

import logging.Logger;

public class StreamClient {
    private WebSocketClient client;
    private final String uri;
    private boolean closed = false;
    private FrameSink frameSink;
    /**
     * Counts abnormal closes in a row; onOpen sets it back to 0.
     */
    private int retryCount = 0;

    StreamClient(String uri, FrameSink frameSink) {
        this.uri = uri;
        this.frameSink = frameSink;
        connect();
    }

    private void connect() {
        try {
            client = new WebSocketClient(new URI(uri)) {
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Logger.error("onClose code = %d, reason = %s", code, reason);
                    // 1000 is a normal close and is never retried. Abnormal closes retry up to 5
                    // times in a row (an open starts the count again); the next one closes for
                    // good and resets the count to 0.
                    if (code != 1000) {
                        // Once close has run, closed is true, so with a count below 5 neither
                        // branch acts.
                        if (closed == false && retryCount < 5) {
                            StreamClient.this.scheduleReconnect();
                            retryCount ++;
                        } else if (retryCount == 5) {
                            StreamClient.this.close();
                            retryCount = 0;
                        }
                    }
                }

                @Override
                public void onError(Exception exception) {
                    Logger.exception(exception, "JavaWebSocket connection Exception");
                    StreamClient.this.close();
                }

                @Override
                public void onMessage(String message) {
                    Logger.debug("onMessage pull stream response = %s", message);
                }

                @Override
                public void onMessage(ByteBuffer byteBuffer) {
                    super.onMessage(byteBuffer);
                    if (frameSink != null) {
                        // Copies the remaining bytes so the sink gets an array of its own,
                        // independent of the buffer.
                        byte[] bytes = new byte[byteBuffer.remaining()];
                        byteBuffer.get(bytes);
                        frameSink.onFrame(bytes);
                    }
                }

                @Override
                public void onOpen(ServerHandshake handshakeData) {
                    Logger.debug("pull stream response = %s", handshakeData.getHttpStatusMessage());
                    retryCount = 0;
                    CastRequest request = new CastRequest();
                    request.setType("synchronization");
                    request.setUid(AppConfig.getInstance().getUid());

                    String requestStr = new Gson().toJson(request);
                    Logger.error("pull stream request = %s", requestStr);
                    client.send(requestStr);
                }

                @Override
                public void reconnect() {
                    super.reconnect();
                    Logger.error("JavaWebSocket reconnect");
                }
            };
            // Java-WebSocket measures this in seconds and uses pings to detect a dead connection.
            client.setConnectionLostTimeout(10);
            // connect returns before the handshake; success or failure arrives later through
            // onOpen, onError or onClose.
            client.connect();
        } catch (Exception e) {
            // A bad URI or a failed setup is only logged, and no connection is made.
            Logger.logException(e);
        }
        Logger.debug("JavaWebSocket connect to %s", uri);
    }

    private void reconnectSocket() {
        if (client != null) {
            client.reconnect();
        }
    }

    private void scheduleReconnect() {
        Logger.debug("websocket reconnect");
        // Java-WebSocket does not allow reconnect from the socket's own callback thread, so it
        // runs on a new thread.
        new Thread(() -> {
            reconnectSocket();
        }).start();
    }

    void close() {
        // Set first so that the close callback caused by the lines below does not schedule a
        // retry.
        closed = true;

        if (frameSink != null) {
            frameSink = null;
        }

        if (client != null) {
            client.close();
            client = null;
        }
    }
}
