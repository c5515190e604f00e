package com.brarovex.qshare.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NetworkTestRulesTest {
    /**
     * Each ping reports average, jitter, maximum and the loss of the pings done so far: a host that
     * answers shows no loss from the first ping, one that can't be reached shows all lost.
     */
    @Test
    public void pingReportsLatencyAndLossSoFar() throws Exception {
        List<Object[]> answered = ping("127.0.0.1");
        // From the first report for a host that answers: index 0 is percent 5, 2 is jitter 0, 4 is
        // loss 0 and 5 is highLoss false.
        assertEquals(Arrays.asList(5, 0, 0, false), Arrays.asList(answered.get(0)[0], answered.get(0)[2], answered.get(0)[4], answered.get(0)[5]));
        for (Object[] p : answered) {
            // In every report, the average (index 1) never exceeds the maximum (index 3).
            assertTrue((int) p[1] <= (int) p[3]);
        }
        // "[unreachable" is not a usable host. Its second report shows percent 10, zero latencies,
        // loss 100 with highLoss set, and highLatency clear.
        List<Object[]> lost = ping("[unreachable");
        assertEquals(Arrays.asList(10, 0, 0, 0, 100, true, false), Arrays.asList(lost.get(1)));
    }

    private static List<Object[]> ping(String host) throws InterruptedException {
        // Written by the listener and read here only after the latch. The latch releases this
        // thread after the second onProgress.
        List<Object[]> progress = new CopyOnWriteArrayList<>();
        CountDownLatch two = new CountDownLatch(2);
        PingTester tester = new PingTester(host, new PingListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(Integer percent, Integer avg, Integer jitter, Integer max, Integer loss, boolean highLoss, boolean highLatency) {
                progress.add(new Object[]{percent, avg, jitter, max, loss, highLoss, highLatency});
                two.countDown();
            }

            @Override
            public void onFinished() {
            }
        });
        tester.startPing();
        // Fails the test if two reports have not arrived within 10 seconds.
        assertTrue(two.await(10, TimeUnit.SECONDS));
        tester.stopPing();
        return progress;
    }

    /** A download that stalls past the 10 s watchdog, then ends, finishes the test once. */
    @Test
    public void speedTestFinishesOnce() throws Exception {
        // Port 8080 is fixed because SpeedTester is given only the host. If another process holds
        // the port, create fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/getuuid", exchange -> {
            byte[] body = "u1\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/android", exchange -> {
            // Declares 100 × 1024 = 102400 bytes. It sends 1 KiB, then stalls 11 s (past the 10 s
            // watchdog), then sends the last 99 KiB so the body matches the declared length.
            exchange.sendResponseHeaders(200, 100 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                Thread.sleep(11000);
                out.write(new byte[99 * 1024]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        AtomicInteger finished = new AtomicInteger();
        CountDownLatch progressed = new CountDownLatch(1);
        SpeedTester tester = new SpeedTester("127.0.0.1", new SpeedTestListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished() {
                finished.incrementAndGet();
            }

            @Override
            public void onProgress(Integer progress, Integer speed, boolean isLowSpeed) {
                // Only the final 100% report releases the latch.
                if (progress == 100) {
                    progressed.countDown();
                }
            }
        });
        try {
            tester.startTest();
            // The 20 s limit covers the 11 s stall plus the transfer.
            assertTrue(progressed.await(20, TimeUnit.SECONDS));
            // Gives a second onFinished, from the watchdog or the end of the download, half a
            // second to show up before the count is checked.
            Thread.sleep(500);
            assertEquals(1, finished.get());
        } finally {
            // Stops the tester, then the server, with no grace delay, even if an assertion failed.
            tester.stopTest();
            server.stop(0);
        }
    }

    /** The search-port probe hears its own syn (as its looped-back broadcast) and still fails. */
    @Test
    public void ownSynDoesNotPassTheSearchPortProbe() throws Exception {
        DeviceSearcher searcher = new DeviceSearcher("127.0.0.1", "127.0.0.2", null);
        // call runs the task on this thread, probing UDP port 20002 with a limit of 2000.
        ScanItem item = searcher.createBroadcastTask(new DeviceSearcher.PortProbe("ACTION_UDP", "127.0.0.1", 20002, "UDP", 2000)).call();
        assertFalse(item.isReachable());
        searcher.shutdown();
    }
}
