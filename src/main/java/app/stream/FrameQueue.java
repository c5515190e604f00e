/*
 * Buffers encoded frames, each tagged with a key flag, and hands them one at a time to a callback
 * on a single scheduled thread. The first enqueue starts a repeating task that polls one frame per
 * run, 16 ms after the previous run ends. Producers and that thread share the queue under the
 * object's lock. Non-key frames are dropped once the size reaches capacity, but key frames are
 * still added, so the queue can grow past capacity. release clears pending frames and shuts the
 * executor down.
 */
package app.stream;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import logging.Logger;

public class FrameQueue {
    private final int capacity;
    private final Queue<android.util.Pair<Boolean, byte[]>> frames;
    private final ScheduledExecutorService executor;
    /**
     * Keeps enqueue from scheduling a second polling task; stopDequeuing resets it.
     */
    private boolean dequeuing = false;
    private FrameCallback consumer;

    public FrameQueue(int capacity){
        this.capacity = capacity;
        this.frames = new LinkedList<>();
        this.executor = Executors.newSingleThreadScheduledExecutor();
    }

    private synchronized android.util.Pair<Boolean, byte[]> pollFrame() {
        return frames.poll();
    }

    /**
     * Runs on the executor thread. Only the poll holds the lock, so a slow callback does not block
     * enqueue.
     */
    private void dispatchFrame() {
        android.util.Pair<Boolean, byte[]> frame = pollFrame();
        if (frame != null) {
            if (consumer != null) {
                // A frame that fails is dropped; an exception out of the task would cancel it and
                // stop the draining for good.
                try {
                    consumer.onFrame(frame.second);
                } catch (RuntimeException e) {
                    Logger.error("drop frame: %s", e);
                }
            }
        }
    }

    private synchronized void startDequeuing() {
        Logger.debug("startDequeuing");
        dequeuing = true;
        // With a fixed delay, each run starts only after the previous one ends, so a slow consumer
        // slows the draining instead of stacking runs.
        executor.scheduleWithFixedDelay(() -> FrameQueue.this.dispatchFrame(), 0, 16, TimeUnit.MILLISECONDS);
    }


    private synchronized void stopDequeuing() {
        Logger.debug("stopDequeuing");
        dequeuing = false;
        frames.clear();
    }

    public synchronized void enqueue(boolean isKey, byte[] frame) {
        // For example, with capacity 30 and 30 frames queued, a non-key frame is dropped, while a
        // key frame makes the size 31.
        if (frames.size() >= capacity && !isKey) {
            Logger.error("frame queue is full, drop this frame");
            return;
        }
        frames.offer(new android.util.Pair<>(isKey, frame));
        if (isKey) {
            Logger.info("frame is key, add to queue");
        }
        if (!dequeuing) {
            startDequeuing();
        }
    }

    public interface FrameCallback {
        void onFrame(byte[] frame);
    }

    public synchronized void setConsumer(FrameCallback callback) {
        this.consumer = callback;
    }

    public synchronized void release() {
        stopDequeuing();
        executor.shutdown();
    }
}
