package app.stream;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
}
