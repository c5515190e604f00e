/*
 * Runs FrameQueue and StreamClient against failing input. The first test has the consumer throw on
 * one frame and waits for the next frame to arrive anyway. The second runs a local WebSocket
 * receiver that closes every link as soon as a message arrives, and counts how often StreamClient
 * links again.
 */
package app.stream;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameQueueTest {
    /** A frame the decoder fails on is dropped; the frames after it are still decoded. */
    @Test
    public void drainingGoesOnAfterFrameFails() throws Exception {
        FrameQueue queue = new FrameQueue(30);
        CountDownLatch second = new CountDownLatch(1);
        // The consumer throws for the frame whose first byte is 1 and opens the latch only for a
        // later frame, so the latch opens only if draining outlives the exception.
        queue.setConsumer(frame -> {
            if (frame[0] == 1) {
                throw new IllegalStateException("codec not ready");
            }
            second.countDown();
        });
        queue.enqueue(true, new byte[]{1});
        queue.enqueue(false, new byte[]{2});
        assertTrue(second.await(2, TimeUnit.SECONDS));
        queue.release();
    }

    /** The receiver drops the stream (close 1001) each time it links: the stream links again each time, more than five. */
    @Test
    public void streamLinksAgainAfterEachDropOfALongSession() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Each link is closed after its first message, so seven messages mean seven separate
        // links, that is, at least six relinks.
        CountDownLatch links = new CountDownLatch(7);
        // Port 0 lets the system pick a free port, and getPort later hands the client the real
        // one.
        WebSocketServer receiver = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) { }

            public void onMessage(WebSocket conn, String synchronization) {
                links.countDown();
                conn.close(1001);
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

            public void onError(WebSocket conn, Exception ex) { }

            public void onStart() {
                started.countDown();
            }
        };
        receiver.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        StreamClient stream = new StreamClient("ws://127.0.0.1:" + receiver.getPort(), frame -> { });
        assertTrue(links.await(20, TimeUnit.SECONDS));
        stream.close();
        receiver.stop();
    }
}
