package com.brarovex.qshare.client.network;

import logging.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Measures download speed from host port 8080: fetches a uuid, streams the file and reports
 * percent and Mbps. Each executor has a single thread.
 */
public class SpeedTester {
    private final ExecutorService downloadExecutor = Executors.newFixedThreadPool(1);
    private final ScheduledExecutorService timeoutExecutor = Executors.newScheduledThreadPool(1);
    private final String host;
    private final SpeedTestListener listener;
    private Future<?> timeoutTask = null;
    /**
     * Set once a run has reported onFinished, so the watchdog and the download cannot both report
     * it.
     */
    private final AtomicBoolean finished = new AtomicBoolean();

    public SpeedTester(String host, SpeedTestListener listener) {
        this.host = host;
        this.listener = listener;
    }

    /**
     * Watchdog that calls onFinished unless it is cancelled within ten seconds; each progress
     * report replaces it.
     */
    private class TimeoutTask implements Runnable {

        @Override
        public void run() {
            try {
                // report the test as finished when no progress arrives within 10 seconds
                Thread.sleep(10000);
                finish();
            } catch (InterruptedException e) {
                // cancelled because new data arrived
            }
        }
    }

    private boolean isLowSpeed(int speed) {
        // Below 30 Mbps counts as low.
        return speed < 30;
    }

    private void finish() {
        if (finished.compareAndSet(false, true)) {
            listener.onFinished();
        }
    }

    private void runSpeedTest() {
        finished.set(false);
        this.listener.onStarted();

        String uuid = fetchUuid(host, 8080);
        // Without a uuid there is no download, but onFinished is still sent so the listener sees
        // the run end.
        if (uuid == null) {
            finish();
            return;
        }

        long endtime;
        try {
            String downloadUrl = "http://" + host + ":8080/android?uuid=" + uuid;
            URL url = new URL(downloadUrl);

            // Open a stream to download the file
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            try (InputStream input = connection.getInputStream();
                 DataInputStream dataInput = new DataInputStream(input)) {
                byte[] buffer = new byte[1024];

                int count = 0;
                int n;
                long start = System.currentTimeMillis();

                // Start timeout checker
                timeoutTask = this.timeoutExecutor.submit(new TimeoutTask());

                while ((n = dataInput.read(buffer)) > 0) {
                    count += n;
                    // stopTest shuts this executor down; the loop notices only after the next read
                    // returns.
                    if (downloadExecutor.isShutdown()) {
                        break;
                    }

                    // calculate progress
                    long progress = (count * 100L) / fileLength;

                    // calculate Mbps
                    endtime = System.currentTimeMillis();
                    // Whole seconds, at least 1, so the rate never divides by zero.
                    long duration = (endtime - start) / 1000L;
                    if (duration < 1L) {
                        duration = 1L;
                    }
                    // Example: 2,621,440 bytes after 1.9 s counts as 1 s, giving 20,971,520 bits,
                    // and >> 20 yields 20 Mbps.
                    long bandwidthInMbps = (((count * 8L)) / duration) >> 20;
                    // Reports and resets the watchdog only when the integer percent is a multiple
                    // of 5. Several reads landing in the same percent each report.
                    if (progress % 5L == 0) {
                        listener.onProgress((int) progress, (int) bandwidthInMbps, isLowSpeed((int) bandwidthInMbps));
                        // when receiving data, cancel the old checker over the old future and create a new one
                        timeoutTask.cancel(true);
                        timeoutTask = this.timeoutExecutor.submit(new TimeoutTask());
                    }
                }
                // Reached at end of stream or after a stop.
                finish();
            } catch (IOException e) {
                Logger.exception(e);
                finish();
            } finally {
                // when done, cancel the task at this moment
                if (timeoutTask != null) {
                    timeoutTask.cancel(true);
                }
            }
        } catch (IOException e) {
            Logger.exception(e);
            finish();
        }
    }

    /**
     * Gets a uuid that is needed to download a file.
     *
     * @param ip   : server ip. Server means a peer side who sends a file
     * @param port : server port.
     * @return A string with uuid. null is returned if anything is wrong
     */
    public String fetchUuid(String ip, int port) {
        String urlString = "http://" + ip + ":" + port + "/getuuid";
        String result = null;
        try (InputStream is = new URL(urlString).openStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            // readLine gives null for an empty response, which callers treat as failure.
            result = br.readLine();
        } catch (IOException e) {
            Logger.error("%s fail: %s", urlString, e.getMessage());
        }

        return result;
    }

    /**
     * Runs on the single download thread. A tester cannot run again after stopTest, since its
     * executors stay shut down.
     */
    public synchronized void startTest() {
        downloadExecutor.submit(this::runSpeedTest);
    }

    /**
     * Does not interrupt a running read; the loop ends after its next read.
     */
    public synchronized void stopTest() {
        downloadExecutor.shutdown();
        timeoutExecutor.shutdown();
    }
}
