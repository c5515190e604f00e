package app.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;

/**
 * Sends encoded video to the host's TCP video port. The bytes go out as they are handed in
 * (H.264 Annex-B carries its own start codes), in order, on one thread of its own.
 */
public class TcpSender {
    private static final int VIDEO_PORT = 6788;
    private final SenderListener listener;
    private String host;
    private Socket socket;
    private OutputStream output;
    private ExecutorService executor;

    public interface SenderListener {
        void onConnected(String host);
    }

    public TcpSender(SenderListener listener) {
        this.listener = listener;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void start() {
        executor = Executors.newSingleThreadExecutor();
        executor.execute(this::connect);
    }

    /**
     * Dropped when the sender is stopped or not connected.
     */
    public void send(byte[] data) {
        ExecutorService current = executor;
        if (current != null) {
            current.execute(() -> write(data));
        }
    }

    /**
     * The socket is closed after the bytes already handed in are written. A stopped sender is not
     * started again.
     */
    public void stop() {
        ExecutorService current = executor;
        executor = null;
        if (current != null) {
            current.execute(this::close);
            current.shutdown();
        }
    }

    private void connect() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, VIDEO_PORT), 10000);
            output = socket.getOutputStream();
            Logger.debug("tcp sender connected to %s:%d", host, VIDEO_PORT);
            listener.onConnected(host);
        } catch (IOException e) {
            Logger.error("tcp sender connect error: %s", e.getMessage());
            close();
        }
    }

    private void write(byte[] data) {
        if (output == null) {
            return;
        }
        try {
            output.write(data);
            output.flush();
        } catch (IOException e) {
            Logger.error("tcp sender write error: %s", e.getMessage());
            close();
        }
    }

    private void close() {
        output = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.logException(e);
            }
            socket = null;
        }
    }
}
