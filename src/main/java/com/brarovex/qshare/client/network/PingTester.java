/*
 * startPing starts a thread that, in each of 20 rounds, submits one ping to a single-thread
 * executor and blocks on its result, so pings never overlap. Each ping waits 200 ms and then times
 * InetAddress.isReachable with a 1 s timeout; an IOException counts as unreachable with 0 latency.
 * After every round the stats are recomputed over all results so far and pushed to the listener.
 * stopPing sets the cancel flag, shuts the executor down and joins the thread, and a stopped
 * instance's executor stays shut down.
 */
package com.brarovex.qshare.client.network;

import logging.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Pings the host 20 times, one after another, reporting the running loss, average latency, jitter
 * and maximum latency after each ping.
 */
public class PingTester {
    private final String host;
    private final PingListener listener;
    private final ExecutorService pingExecutor = Executors.newFixedThreadPool(1);
    private Thread pingThread;
    private boolean cancelled = false;

    public PingTester(String host, PingListener listener) {
        this.host = host;
        this.listener = listener;
    }

    /**
     * Average latency above 50 ms is flagged as high; exactly 50 is not.
     */
    private boolean isHighLatency(int value) {
        return value > 50;
    }

    /**
     * Loss above 25 percent is flagged; 1 lost of 4, which is 25, is not.
     */
    private boolean isHighLoss(int value) {
        return value > 25;
    }

    /**
     * The 200 ms sleep spaces consecutive pings. Only the isReachable call is timed, so the sleep
     * is not counted in latency.
     */
    private Future<PingResult> submitPing(String ip) {
        return pingExecutor.submit(() -> {
            try {
                Thread.sleep(200);
                final long start = System.currentTimeMillis();
                boolean reachable = InetAddress.getByName(ip).isReachable(1000);
                final long end = System.currentTimeMillis();
                return new PingResult(ip, reachable, end - start);
            } catch (IOException e) {
                return new PingResult(ip, false, 0);
            }
        });
    }

    public synchronized void startPing() {
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Reset at the start of each run so that an earlier cancel does not end the new
                // run at once.
                cancelled = false;
                ArrayList<PingResult> list = new ArrayList<>();
                int percent;
                int latency;
                int loss;
                int total = 20;

                // i runs from 1 to 20, so percent reaches 100 on the last round; round 3 gives 15.
                for (int i = 1; i < total + 1; i++) {
                    if (cancelled) {
                        return;
                    }
                    try {
                        // get() blocks until this ping finishes, which keeps one ping in flight at
                        // a time.
                        Future<PingResult> result = submitPing(host);
                        list.add(result.get());
                        int count = list.size();
                        List<PingResult> successResult = list.stream().filter(PingResult::isReachable).collect(Collectors.toList());
                        int successCount = successResult.size();
                        // Loss is taken over the pings done so far: 1 lost of 4 gives 25.
                        loss = ((count - successCount) * 100) / count;
                        // The average covers reachable pings only; with none, the NaN casts to a
                        // latency of 0.
                        double avg = successResult.stream().mapToDouble(new LatencyExtractor()).average().orElse(Double.NaN);
                        latency = (int) avg;
                        // Jitter is the mean change of latency between successive successful pings.
                        int jitter = (int) IntStream.range(1, successCount).mapToLong(k -> Math.abs(successResult.get(k).getLatency() - successResult.get(k - 1).getLatency())).average().orElse(0);
                        // The maximum covers successful pings only and is 0 when none succeeded.
                        int maxLatency = (int) successResult.stream().mapToLong(PingResult::getLatency).max().orElse(0);
                        percent = (i * 100) / total;
                        listener.onProgress(
                                percent,
                                latency,
                                jitter,
                                maxLatency,
                                loss,
                                isHighLoss(loss),
                                isHighLatency(latency)
                        );
                    } catch (CancellationException | ExecutionException | InterruptedException | RejectedExecutionException | NullPointerException e) {
                        // Any of these exceptions ends the run with onFinished, including the
                        // rejection raised once stopPing has shut the executor.
                        Logger.exception(e);
                        listener.onFinished();
                        return;
                    }
                }
                listener.onFinished();
            }
        };
        // onStarted is sent on the caller's thread before the ping thread begins.
        this.pingThread = new Thread(runnable);
        this.listener.onStarted();
        this.pingThread.start();
    }

    synchronized void stopPing() {
        if (pingThread == null) {
            return;
        }
        try {
            // The flag is checked at the top of each round. Shutdown lets an in-flight ping finish
            // but rejects the next submit, and join waits for the loop to exit.
            cancelled = true;
            pingExecutor.shutdown();
            this.pingThread.join();
            this.pingThread = null;
        } catch (CancellationException | InterruptedException e) {
            Logger.exception(e);
        }
    }
}
