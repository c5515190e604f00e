/*
 * Runs the handshake over one UDP socket with two workers: a single-thread scheduler for the sends
 * and the timeout, and a receive thread started by initialize. All three outcomes go through
 * finish, and the waiting flag it checks under the instance lock is the state they share.
 * initialize must run before start, because sendRequest sends on the socket it opens. shutdown
 * ends the scheduler, the socket and the receive thread for good.
 */
package com.brarovex.qshare.client.network;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import logging.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handshake that opens the network test. start sends {"action":"start"} of the network test type
 * ({@link ReadyMessage#TYPE}) to the receiver's device search port every second until the receiver
 * answers with a {@link ReadyMessage}, which carries
 * this phone's address as the receiver sees it and the encrypted Wi-Fi Direct identifier. Each run
 * reports once: the reply, a failed send, or the timeout. Callbacks run on the activity's UI
 * thread.
 */
public class NetworkTester {
    /**
     * Port on the receiver that the requests go to.
     */
    private static final int UDP_PORT = 20002;
    /**
     * A reply longer than this is cut to this many bytes.
     */
    private static final int RECEIVE_SIZE = 1024;
    private static final int SEND_INTERVAL_MS = 1000;
    /**
     * With one send per second, a run makes about ten sends before this timeout ends it.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final String ACTION_START = "start";

    private final Activity activity;
    private final BroadcastCallback callback;
    /**
     * One thread runs both the sends and the timeout, so they never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private DatagramSocket socket;
    private ScheduledFuture<?> sendTask;
    private ScheduledFuture<?> timeoutTask;
    private String targetIp;
    /**
     * Set by start and cleared by the first answer of the run, so later replies are ignored.
     */
    private boolean waiting = false;

    public interface BroadcastCallback {
        void onStarted();

        void onTimeout();

        /**
         * success is set when the receiver is ready; isNotHost when the target could not be sent
         * to at all.
         */
        void onReplyReceived(boolean success, boolean isNotHost, String clientIp, String miraIdentifier);
    }

    public NetworkTester(Activity activity, BroadcastCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Opens the socket on a free local port, where the receiver sends its reply, and starts
     * listening.
     */
    public synchronized void initialize() {
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            Logger.exception(e);
            return;
        }
        final DatagramSocket receiveSocket = socket;
        new Thread(() -> receiveLoop(receiveSocket)).start();
    }

    public synchronized void start(String hostIp) {
        // Cancels a previous run's sends and timeout, so only one run is scheduled at a time.
        stopBroadcast();
        targetIp = hostIp;
        waiting = true;
        activity.runOnUiThread(callback::onStarted);
        // No initial delay, so the first send goes out at once.
        sendTask = scheduler.scheduleWithFixedDelay(this::sendRequest, 0, SEND_INTERVAL_MS, TimeUnit.MILLISECONDS);
        timeoutTask = scheduler.schedule(() -> finish(callback::onTimeout), TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopBroadcast() {
        if (sendTask != null) {
            sendTask.cancel(false);
            sendTask = null;
        }
        if (timeoutTask != null) {
            timeoutTask.cancel(false);
            timeoutTask = null;
        }
    }

    public synchronized void shutdown() {
        stopBroadcast();
        // Cleared so that no reply or send failure still in flight reports after shutdown.
        waiting = false;
        // After this the scheduler rejects new tasks, so start cannot follow shutdown.
        scheduler.shutdownNow();
        if (socket != null) {
            // Ends the blocked receive, and with it the receive thread.
            socket.close();
        }
    }

    private void sendRequest() {
        try {
            BaseMessage request = new BaseMessage();
            request.setAction(ACTION_START);
            request.setType(ReadyMessage.TYPE);
            byte[] buf = new Gson().toJson(request).getBytes(StandardCharsets.UTF_8);
            // The address is resolved on every send, so a bad targetIp fails on the first send and
            // ends the run.
            DatagramPacket packet = new DatagramPacket(buf, buf.length, InetAddress.getByName(targetIp), UDP_PORT);
            socket.send(packet);
            Logger.d("send %s:%d success", targetIp, UDP_PORT);
        } catch (IOException | RuntimeException e) {
            // An unknown or unreachable address, or no socket: the target cannot be a host.
            Logger.e("send %s:%d fail: %s", targetIp, UDP_PORT, e.getMessage());
            // Reports success false, isNotHost true, no client address and an empty identifier.
            finish(() -> callback.onReplyReceived(false, true, null, ""));
        }
    }

    private void receiveLoop(DatagramSocket receiveSocket) {
        byte[] buffer = new byte[RECEIVE_SIZE];
        // Any receive error, not only the close, ends the loop for good.
        while (!receiveSocket.isClosed()) {
            // A fresh packet each pass resets its length to the full buffer; the byte array itself
            // is reused.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                receiveSocket.receive(packet);
            } catch (IOException e) {
                break;
            }
            // Only the received length is decoded, so bytes left over from a longer earlier
            // datagram are not read.
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            ReadyMessage reply;
            try {
                reply = new Gson().fromJson(text, ReadyMessage.class);
            } catch (JsonSyntaxException e) {
                Logger.w("not a network test reply: %s", text);
                continue;
            }
            // Gson gives null for an empty datagram. That, and any message isTestBroadcast
            // rejects, is skipped without ending the run.
            if (reply == null || !reply.isTestBroadcast()) {
                continue;
            }
            // isReady needs an action; a reply without one counts as not ready.
            boolean ready = reply.action != null && reply.isReady();
            String miraIdentifier = reply.getMiraIdentifier() != null ? reply.getMiraIdentifier() : "";
            // Outside a run, or after the run's first report, finish drops this reply.
            finish(() -> callback.onReplyReceived(ready, false, reply.getClientIp(), miraIdentifier));
        }
    }

    private synchronized void finish(Runnable report) {
        if (!waiting) {
            return;
        }
        waiting = false;
        stopBroadcast();
        activity.runOnUiThread(report);
    }
}
