/*
 * Keeps at most one TCP connection to the host's video port and writes byte chunks to it.
 * Connecting, writing and closing are all queued on the single executor thread, so they run in
 * call order and never at the same time. The host must be set before start, or before the first
 * send after stop, because connect reads it at that point. onConnected is called on the sender
 * thread after each successful connect.
 */
package app.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
    /** One thread at most, ended when idle, so a stopped sender leaves no thread behind. */
    private final ExecutorService executor =
            new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /** Set and read on the sender's thread only. */
    private boolean stopped;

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
        executor.execute(this::connect);
    }

    /**
     * Dropped when the sender is not connected. A stopped sender connects again first, as after a
     * restart of the encoder.
     */
    public void send(byte[] data) {
        executor.execute(() -> {
            if (stopped) {
                stopped = false;
                connect();
            }
            write(data);
        });
    }

    /**
     * The socket is closed after the bytes already handed in are written.
     */
    public void stop() {
        executor.execute(() -> {
            close();
            stopped = true;
        });
    }

    private void connect() {
        try {
            socket = new Socket();
            // Waits up to 10 seconds to connect. On failure the error is logged and close leaves
            // output null, so the writes that follow are dropped.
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
        // After a failed connect or write, output stays null and every send is dropped until stop
        // runs. The next send after that connects again.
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
        // output is cleared before the socket is closed, so write treats the sender as
        // disconnected even if closing throws.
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
