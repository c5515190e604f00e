/*
 * Keeps one shared TCP connection to a host on port 8888 and exchanges newline-terminated text
 * lines with it. Most public calls queue work on the single-threaded sendExecutor, so connects,
 * resets and outgoing lines run in call order. A fresh connectExecutor opens the socket.
 * readExecutor then polls for lines every 100 ms, heartbeatExecutor sends "hi" every 3 s, and
 * timeoutExecutor posts "no_heartbeat" unless an "ack" from the host pushes it back. Non-ack lines
 * go to background callbacks, then screen callbacks, then the CastMessages handlers. Reconnects
 * retry each second and give up after 90 s. Socket, reader and writer are shared by all these
 * threads.
 */
package app.cast;

import org.greenrobot.eventbus.EventBus;

import com.brarovex.qshare.MyApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import logging.Logger;

import org.json.JSONObject;

public class SocketClient {
    public interface ConnectionCallback {
        boolean onMessage(String message);
        void onConnect();
        void onReconnectGiveUp();
        void onDisconnect();
        void onReset();
    }

    /**
     * 10000 ms, used only as the connect timeout; once connected, reads have no timeout.
     */
    private static final int connectTimeoutMs = (int) TimeUnit.SECONDS.toMillis(10);
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built object to other
     * threads.
     */
    private static volatile SocketClient instance = null;

    private Socket socket;
    private BufferedWriter writer;
    private BufferedReader reader;
    private ExecutorService connectExecutor;
    private ScheduledExecutorService readExecutor;
    private ScheduledExecutorService heartbeatExecutor;
    private ScheduledExecutorService timeoutExecutor;
    private ScheduledFuture<?> timeoutFuture;
    // screens add and remove callbacks while the read thread dispatches: each loop runs over a copy
    private final Map<String, ConnectionCallback> callbacks = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, ConnectionCallback> backgroundCallbacks = Collections.synchronizedMap(new LinkedHashMap<>());
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    private ScheduledExecutorService reconnectExecutor;
    /**
     * Set by a successful connect and read by the reconnect series, which stops once it sees true.
     */
    private boolean connectSucceeded = false;
    private int reconnectCount = 0;
    /**
     * Becomes true only when the first "ack" arrives, not when the socket opens; a heartbeat
     * timeout or a disconnect sets it back to false.
     */
    private volatile boolean connected = false;//socket連線是否穩定
    private String hostIp = "";
    /**
     * Goes false at the start of each connect or reconnect. Only a connect failure,
     * resetConnection or resetConnectionStatus set it back to true; a successful connect leaves it
     * false.
     */
    private boolean ready = true;//socket是否能做事

    public boolean reconnecting = false;
    /**
     * When true, the heartbeat timeout skips its report; the next "ack" or a reset clears it.
     */
    public boolean heartbeatWaived = false;
    public boolean fromQr = false;

    /**
     * Lazily creates the shared instance under the class lock; later calls return it without
     * locking.
     */
    public static SocketClient getInstance() {
        if (instance == null) {
            synchronized (SocketClient.class) {
                if (instance == null)
                    instance = new SocketClient();
            }
        }
        return instance;
    }

    /*
        is running in "connectExecutor"
     */
    private void connectSocket(String hostIp) {
        try {
            socket = new Socket();
            socket.setReuseAddress(true);
            socket.setTcpNoDelay(true);
            // Linger on with a zero timeout makes close() drop the connection at once instead of
            // waiting for unsent data.
            socket.setSoLinger(true, 0);
            socket.connect(new InetSocketAddress(hostIp, 8888), connectTimeoutMs); // 設定連線成功之前的timeout時間為十秒
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            Logger.d("connection success");
            connectSucceeded = true;
            reconnectCount = 0;

            // Stopping first means a reconnect never leaves an older heartbeat and timeout pair
            // running beside the new one.
            stopHeartbeat();
            startHeartbeat();

            // Only screen callbacks hear onConnect; background callbacks get messages and
            // onDisconnect only.
            for (ConnectionCallback callback : new ArrayList<>(this.callbacks.values()))
                callback.onConnect();

            // 連線成功後，開始一個週期性的任務，每100毫秒執行一次上層溝通
            if (readExecutor == null) {
                readExecutor = Executors.newSingleThreadScheduledExecutor();
            }

            // readLine blocks, so one run lasts until a line arrives. Runs at a fixed rate never
            // overlap on the single thread; a late run is followed straight away by the next.
            readExecutor.scheduleAtFixedRate(this::readData, 0, 100, TimeUnit.MILLISECONDS);

            // connectSucceeded was set just above, so inside a reconnect series the first success
            // shuts the retry executor down.
            if (reconnectExecutor != null && connectSucceeded) {
                connectSucceeded = false;
                reconnectExecutor.shutdown();
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.exception(e);
            // While a reconnect series is active the failure is left to the next scheduled
            // attempt; otherwise callbacks are reset and the socket torn down.
            if (reconnectExecutor == null || reconnectExecutor.isShutdown() || (fromQr && reconnectExecutor.isShutdown())) {
                //the reconnect is broken
                handleConnectFailure();
            }
        }
    }

    /**
     * Tears down in a fixed order: reading, heartbeat, connect thread, socket, then streams. Each
     * step's finally clears its field even if closing throws, so the next connect starts from
     * nulls.
     */
    private void disconnectSocket() {
        try {
            if (readExecutor != null) {
                // shutdownNow interrupts the read thread; awaitTermination with zero only checks
                // whether it has already stopped, and never waits.
                readExecutor.shutdownNow();
                if (readExecutor.awaitTermination(0, TimeUnit.SECONDS)) {
                    Logger.e("Data tasks are completed.");
                } else {
                    Logger.e("Data Task Timeout occurred while waiting for tasks to complete.");
                }
            }
            connected = false;
        } catch (InterruptedException e) {
            Logger.e("disconnectSocket thread error: %s", e.getMessage());
        } finally {
            // Clearing the field makes connectSocket build a new read executor next time, because
            // a shut-down one cannot take tasks.
            readExecutor = null;
        }

        stopHeartbeat();

        try {
            if (connectExecutor != null) {
                connectExecutor.shutdownNow();
                if (connectExecutor.awaitTermination(0, TimeUnit.SECONDS)) {
                    Logger.e("All tasks are completed.");
                } else {
                    Logger.e("Timeout occurred while waiting for tasks to complete.");
                }
            }
        } catch (InterruptedException e) {
            Logger.e("disconnectSocket thread error: %s", e.getMessage());
        } finally {
            connectExecutor = null;
        }

        try {
            if (socket != null) {
                // onDisconnect reaches both callback maps only when a socket existed, so
                // disconnecting twice notifies once.
                socket.close();
                Logger.d("disconnect main socket close");
                for (ConnectionCallback callback : new ArrayList<>(this.callbacks.values()))
                    callback.onDisconnect();
                for (ConnectionCallback callback : new ArrayList<>(this.backgroundCallbacks.values()))
                    callback.onDisconnect();
            }
        } catch (IOException e) {
            Logger.e("disconnectSocket main sokcet error: %s", e.getMessage());
        } finally {
            socket = null;
        }

        try {
            if (writer != null) {
                writer.close();
                Logger.d("disconnect out close");
            }
        } catch (IOException e) {
            Logger.e("disconnectSocket error: %s", e.getMessage());
        } finally {
            writer = null;
        }

        try {
            if (reader != null) {
                reader.close();
                Logger.d("disconnect in close");
            }
        } catch (IOException e) {
            Logger.e("disconnectSocket error: %s", e.getMessage());
        } finally {
            reader = null;
        }

        if (callbacks.size() > 0)
            Logger.e("mCallbackList: %s", callbacks.keySet());
        if (backgroundCallbacks.size() > 0)
            Logger.e("mBackgroundCallbackList: %s", backgroundCallbacks.keySet());
    }

    /*
        is running in "sendExecutor"
     */
    private void sendMessage(String message) {
        Logger.d("send message: %s", message);
        // With no open connection the line is dropped; it is not queued for a later connect.
        if (writer == null) {
            Logger.e("mOut is null");
            return;
        }

        try {
            writer.write(message + '\n'); // one write, so a heartbeat cannot land inside the line
            writer.flush();
        } catch (IOException e) {
            Logger.e("output message failed: %s", e.getMessage());
        }
    }

    /*
        is running in "heartbeatExecutor"
     */
    private void sendHeartbeat() {
        // Runs on the heartbeat thread and shares writer with sendMessage on the send thread; each
        // side writes a whole line in one call.
        if (writer == null) {
            Logger.e("mOut is null");
            return;
        }

        try {
            writer.write("hi\n");
            writer.flush();
            Logger.d("HEARTBEAT_CLIENT");
        } catch (IOException e) {
            Logger.e("output message failed: %s", e.getMessage());
        }
    }

    /*
        is running in "readExecutor"
     */
    private void readData() {
        try {
            // readLine returns null at end of stream; this run then does nothing and the next
            // scheduled run tries again.
            String message = reader.readLine();
            if (message != null) {
                if(message.equals("ack")){ //host's reply to the heartbeat
                    Logger.e("HEARTBEAT_HOST");
                    // Each ack cancels the pending timeout and schedules a new one 12 s out. With
                    // an ack after every 3 s heartbeat, the timeout keeps being pushed back and
                    // never fires.
                    connected = true;
                    heartbeatWaived = false;
                    if (timeoutFuture != null) {
                        timeoutFuture.cancel(false);
                    }
                    timeoutFuture = timeoutExecutor.scheduleWithFixedDelay(timeoutTask, 12, 12, TimeUnit.SECONDS);
                    return;
                }

                // Background callbacks run before screen callbacks. onMessage's boolean result is
                // ignored, and every line still reaches dispatchMessage.
                for (ConnectionCallback callback : new ArrayList<>(this.backgroundCallbacks.values())) {
                    callback.onMessage(message);
                }

                for (ConnectionCallback callback : new ArrayList<>(this.callbacks.values())) {
                    callback.onMessage(message);
                }

                dispatchMessage(message);
                Logger.d("receive message = %s", message);
            }
        } catch (IOException e) {
            // The exception is caught here, so the periodic read task is not cancelled and keeps
            // polling after posting the event.
            Logger.e("readData failed: %s", e.getMessage());
            EventMessage eventMessage = new EventMessage("exception_while_casting");
            EventBus.getDefault().post(eventMessage);
        }
    }

    /*
        is running in "sendExecutor"
     */
    private void startConnect(boolean fromQr, String ip){
        Logger.d("start connect to host, is From QR: %s",fromQr);
        // The address is kept for later reconnectToHost calls.
        hostIp = ip;
        ready= false;
        this.fromQr = fromQr;
        connectTo(hostIp);
    }

    /*
        is running in "sendExecutor"
     */
    private void reconnectToHost(boolean doReconnect){
        Logger.d("reconnect to host");
        if (hostIp == null)
            Logger.e("reconnect to null ip");

        ready= false;

        reconnecting = doReconnect;
        // The start time is taken once, so the 90 s limit counts from this request, not from each
        // attempt. Attempts begin at once and then run 1 s after each one returns.
        if(doReconnect) {
            connectSucceeded = false;
            reconnectExecutor = new ScheduledThreadPoolExecutor(1);
            final long reconnectStartMs = System.currentTimeMillis();
            reconnectExecutor.scheduleWithFixedDelay(() -> reconnectAttempt(reconnectStartMs), 0, 1, TimeUnit.SECONDS);
        }
        else
            connectTo(hostIp);
    }

    /*
        schedule task in "connectExecutor"
     */
    private void connectTo(final String hostIp) {
        // Always tears the current connection down first, which fires onDisconnect if a socket
        // existed. The connect then runs on a new executor, so this call returns without waiting
        // for it.
        disconnectSocket();
        connectExecutor = Executors.newSingleThreadExecutor();
        connectExecutor.execute(() -> connectSocket(hostIp));
    }

    private Runnable heartbeatTask(){
        return () -> sendHeartbeat();
    }

    /**
     * One shared Runnable, so every reschedule of the timeout runs the same task.
     */
    private final Runnable timeoutTask = () -> {
        onHeartbeatTimeout();
    };

    /*
        is running in "timeoutExecutor"
     */
    private void onHeartbeatTimeout() {
        // A waived check returns without cancelling, so the fixed-delay schedule checks again 12 s
        // later.
        if (heartbeatWaived) {
            // in HostTouch function. waive this time
            Logger.w("in HostTouch, waive this time");
            return;
        }

        Logger.e("No heartbeat received for too long. Disconnecting...");
        connected = false;
        EventMessage eventMessage = new EventMessage("no_heartbeat");
        EventBus.getDefault().post(eventMessage);
        // Cancelling after the report sends "no_heartbeat" once; only a later ack schedules a new
        // timeout.
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
        }
    }

    private void startHeartbeat() {
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first "hi" goes out at once and then every 3 s, so about four heartbeats go out
        // before the first 12 s timeout check.
        heartbeatExecutor.scheduleAtFixedRate(heartbeatTask(), 0, 3, TimeUnit.SECONDS);

        timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
        timeoutFuture = timeoutExecutor.scheduleWithFixedDelay(timeoutTask, 12, 12, TimeUnit.SECONDS);

        Logger.d("startHeartbeat");
    }

    private void stopHeartbeat() {
        if (heartbeatExecutor != null) {
            // Under the default ScheduledThreadPoolExecutor policy, shutdown stops the periodic
            // tasks from running again.
            heartbeatExecutor.shutdown();
            heartbeatExecutor = null;
            Logger.d("stopHeartbeat");
        }

        if (timeoutExecutor != null) {
            timeoutExecutor.shutdown();
            timeoutExecutor = null;
        }
    }

    /*
        is running in "connectExecutor"
        */
    private void handleConnectFailure() {
        // Screen callbacks get onReset before ready turns true again.
        for (ConnectionCallback callback : new ArrayList<>(SocketClient.this.callbacks.values()))
            callback.onReset();
        ready=true;
        // A socket that already got an ack is left open; otherwise it is torn down.
        if (!connected)
            disconnectSocket();
        fromQr = false;
    }

    /*
        is running in "reconnectExecutor"
        */
    private void reconnectAttempt(final long reconnectStartMs) {
        if (connectSucceeded) {
            reconnectExecutor.shutdown();
            reconnectCount = 0;
        }
        final int NINETY_SEC_MILLIS = 90000;
        // Example: with the request at t=0 and attempts about a second apart, the attempt that
        // finds 90000 ms gone tells screen callbacks it gives up and stops the series.
        // reconnectCount only numbers the log lines.
        if ((System.currentTimeMillis() - reconnectStartMs) >= NINETY_SEC_MILLIS) {
            for (ConnectionCallback callback : new ArrayList<>(SocketClient.this.callbacks.values()))
                callback.onReconnectGiveUp();
            reconnectExecutor.shutdown();
            reconnectCount = 0;
            return;
        }
        Logger.d("Attempting to reconnect...(%s)", reconnectCount++);
        connectTo(hostIp);
    }

    public SocketClient() {
    }

    /*
        schedule task in "sendExecutor"
      */
    private void resetConnection(){
        // Does not stop an active reconnect series; cancelAutoReconnect does that.
        disconnectSocket();
        ready = true;
        heartbeatWaived = false;
    }

    /*
        schedule task in "sendExecutor"
      */
    private void resetConnectionStatus(){
        ready = true;
        Logger.d("resetConnectionStatus");
    }

    /*
       schedule task in "sendExecutor"
     */
    public void reconnect(boolean shouldReconnect){
        // shouldReconnect true starts a timed retry series; false makes a single connect attempt.
        sendExecutor.execute(()-> reconnectToHost(shouldReconnect));
    }

    /*
        run right now in the calling thread
     */
    public void addBackgroundCallback(final String id, final ConnectionCallback callback) {
        if (id == null || callback == null) {
            Logger.e("key or callback is null");
            return;
        }
        // Putting an id again replaces its callback but keeps the id's first place in dispatch
        // order, because the LinkedHashMap keeps insertion order.
        backgroundCallbacks.put(id, callback);
        Logger.d("add (%s) to conn Background callback list", id);
    }

    public void addCallback(final String id, final ConnectionCallback callback) {
        if (id == null || callback == null) {
            Logger.e("key or callback is null");
            return;
        }
        callbacks.put(id, callback);
        Logger.d("add (%s) to conn callback list", id);
    }

    /*
        schedule task in "sendExecutor"
      */
    public void resetStatusAsync(){
        sendExecutor.execute(this::resetConnectionStatus);
    }

    /*
        schedule task in "sendExecutor", so lines go out in order and before a later reset
     */

    public void sendAsync(final String message) {
        sendExecutor.execute(()-> sendMessage(message));
    }

    /*
        schedule task in "sendExecutor"
     */

    public void sendJson(final JSONObject object) {
        sendAsync(object.toString());
    }

    public void removeBackgroundCallback(final String key){
        if (key == null) {
            Logger.e("key is null");
            return;
        }
        backgroundCallbacks.remove(key);
        Logger.d("remove (%s) to conn Background callback list", key);
    }

    public void removeCallback(final String key) {
        if (key == null) {
            Logger.e("key is null");
            return;
        }
        callbacks.remove(key);
        Logger.d("remove (%s) to conn callback list", key);
    }

    public boolean isConnectionReady(){
        return ready;
    }
    public void cancelAutoReconnect(){
        // Runs on the calling thread. shutdownNow interrupts an attempt in progress, and nulling
        // the field lets connectSocket handle its own failures again.
        try {
            if (reconnectExecutor != null) {
                reconnectExecutor.shutdownNow();
                if (reconnectExecutor.awaitTermination(0, TimeUnit.SECONDS)) {
                    Logger.e("reconnect tasks are completed.");
                } else {
                    Logger.e("Reconnect Task Timeout occurred while waiting for tasks to complete.");
                }
            }
        } catch (InterruptedException e) {
            Logger.e("cancelAutoReconnect thread error: %s", e.getMessage());
        } finally {
            reconnectExecutor = null;
        }
        connectSucceeded = false;
        reconnectCount = 0;
    }

    /*
        schedule task in "sendExecutor"
      */
    public void resetConnectionAsync(){
        sendExecutor.execute(this::resetConnection);
    }

    /*
        schedule task in "sendExecutor"
      */
    public void connectToHost(String ipString, boolean fromQr){
        sendExecutor.execute(()-> startConnect(fromQr, ipString));
    }

    public boolean isConnected(){
        return connected;
    }

    /**
     * Runs on the read thread, so every handler gets the raw line off the main thread. The last
     * three handlers only run while the app is in the background and the device is configured as
     * host.
     */
    private void dispatchMessage(final String jsonString) {
        CastMessages.receiveHostNameChange(jsonString);
        CastMessages.receiveScreenshot(jsonString);
        CastMessages.receiveCastParameter(jsonString);
        CastMessages.receiveCastResume(jsonString);
        CastMessages.receiveDisconnect(jsonString);
        CastMessages.receiveAudioControl(jsonString);
        CastMessages.receiveAllAppsResponse(jsonString, null);
        CastMessages.receiveAuthMode(jsonString, null);
        CastMessages.applyHostAction(jsonString);
        CastMessages.receiveDisplay(jsonString);
        CastMessages.receiveHostRefresh(jsonString);
        CastMessages.receiveDoNotDisturb(jsonString);
        CastMessages.receiveSynchronize(jsonString);
        CastMessages.receiveHostStopCall(jsonString);
        if (MyApplication.getInstance().isInBackground()
                && AppConfig.getInstance().isHost()) {
            CastMessages.receiveHostRequest(jsonString);
            CastMessages.receiveCastRequest(jsonString);
            CastMessages.receiveCastActionClose(jsonString);
        }
    }
}
