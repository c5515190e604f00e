/*
 * Drives ShowMediaActivity under Robolectric against a ReceiverStandIn. It checks the JSON lines
 * the phone sends and how the screen reacts to lines the receiver sends back. setUp and tearDown
 * hand off to a MediaActivityTest instance, so both classes share the same fixtures. play builds
 * the activity from the intent that shareAll returns, then waits until the receiver has the
 * two-item list, has fetched /video/21, and the duration text reads 00:01:00. After that, each
 * test alternates between awaiting receiver lines (10-second limits) and idling the main looper
 * with idleUntil until the expected view state appears.
 */
package com.brarovex.qshare.client.media;

import static com.brarovex.qshare.client.media.MediaActivityTest.addTwo;
import static com.brarovex.qshare.client.media.MediaActivityTest.idleUntil;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brarovex.qshare.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaRows.Scanner.class)
public class ShowMediaActivityTest {
    private final MediaActivityTest flow = new MediaActivityTest();
    /**
     * Stays null until play builds the activity, so tearDown only closes a screen that was
     * actually built.
     */
    private ActivityController<ShowMediaActivity> player;

    @Before
    public void setUp() {
        flow.setUp();
    }

    @After
    public void tearDown() {
        if (player != null) {
            // Steps through the lifecycle in order and closes the activity before flow tears down
            // the fixtures the activity was using.
            player.pause().stop().destroy();
        }
        flow.tearDown();
    }

    private ShowMediaActivity play(ReceiverStandIn receiver) throws Exception {
        addTwo("video", "mp4", "video/mp4");
        player = Robolectric.buildActivity(ShowMediaActivity.class, flow.shareAll(receiver, R.id.video_tab)).setup();
        // The list the receiver gets must name both rows that addTwo added, all in one partition.
        receiver.awaitReceived("\"total\":2,\"totalPartition\":1", 10);
        // Matches the receiver's exact log line for a fetch of /video/21 that answered 200.
        receiver.await(line -> line.equals("fetched /video/21 200 1021"), 10);
        ShowMediaActivity activity = player.get();
        // Seeking in remotePlayer depends on this one-minute duration being on screen first.
        idleUntil(() -> ((TextView) activity.findViewById(R.id.media_duration_text)).getText().toString().equals("00:01:00"));
        return activity;
    }

    private static void touch(SeekBar bar, int action, float x) {
        // Using the current uptime for both down time and event time makes each event look fresh
        // to the view. The final 0 means no modifier keys are held.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
    }

    /** The playlist, seek, pause, a swipe from each side, and the receiver's download and error lines. */
    @Test
    public void remotePlayer() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            ShowMediaActivity activity = play(receiver);
            SeekBar bar = activity.findViewById(R.id.media_seek_bar);
            // Pressing and releasing in the middle of the bar on a one-minute item seeks to about
            // 30 s. That is why the position check only requires the text to start with 00:00:.
            touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
            touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
            receiver.awaitReceived("\"type\":\"seekMedia\"", 10);
            idleUntil(() -> ((TextView) activity.findViewById(R.id.media_position_text)).getText().toString().startsWith("00:00:"));

            // The first click pauses and the second resumes. The capture button becoming enabled
            // is the sign that the pause has reached the screen before the second click.
            activity.findViewById(R.id.btn_play_capture).performClick();
            receiver.awaitReceived("\"type\":\"pauseMedia\"", 10);
            idleUntil(() -> activity.findViewById(R.id.iv_video_capture).isEnabled());
            activity.findViewById(R.id.btn_play_capture).performClick();
            receiver.awaitReceived("\"type\":\"resumeMedia\"", 10);

            ViewPager pager = activity.findViewById(R.id.media_view_pager);
            // A swipe on the phone side starts item 1 on the receiver. Then a playMedia from the
            // receiver for index 0 must move the pager back to page 0.
            pager.setCurrentItem(1);
            receiver.awaitReceived("\"index\":1,\"mediaType\":\"video\",", 10);
            receiver.command("send {\"type\":\"playMedia\",\"mediaType\":\"video\",\"index\":0}");
            idleUntil(() -> pager.getCurrentItem() == 0);

            // A download status from the receiver sets the progress bar to exactly the progress it
            // carries, here 40.
            receiver.command("send {\"type\":\"playbackStatus\",\"status\":\"download\",\"timeMs\":0,\"progress\":40}");
            idleUntil(() -> ((ProgressBar) activity.findViewById(R.id.media_download_progress)).getProgress() == 40);
            // A playback error makes the phone send stopMedia and open an error dialog.
            receiver.command("send {\"type\":\"playbackError\",\"category\":\"mediaPlaybackError\",\"errorCode\":3}");
            receiver.awaitReceived("\"type\":\"stopMedia\"", 10);
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /**
     * The frame of the page swiped to, paused 40 minutes in, is cast as a one-item list and the
     * list restored there on back; a screenshot is saved.
     */
    @Test
    public void frameAndScreenshot() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            ShowMediaActivity activity = play(receiver);
            ((ViewPager) activity.findViewById(R.id.media_view_pager)).setCurrentItem(1);
            receiver.awaitReceived("\"index\":1,\"mediaType\":\"video\",", 10);
            // Waits for a "> " line carrying status play, so the pause that follows comes after
            // playback has started.
            receiver.await(line -> line.startsWith("> ") && line.contains("\"status\":\"play\""), 10);
            // timeMs 2400000 is 40 minutes into a 50-minute (3000000 ms) item.
            receiver.command("send {\"type\":\"playbackStatus\",\"status\":\"pause\",\"timeMs\":2400000,\"duration\":3000000}");
            idleUntil(() -> activity.findViewById(R.id.iv_video_capture).isEnabled());
            // The frame is keyed by the cached file of page 1 (22.mp4) at 2_400_000_000 µs.
            // MediaMetadataRetriever counts time in microseconds, so this is the same 40 minutes
            // as the pause.
            ShadowMediaMetadataRetriever.addFrame(new File(activity.getCacheDir(), "22.mp4").getAbsolutePath(), 2_400_000_000L,
                    Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
            activity.findViewById(R.id.iv_video_capture).performClick();
            receiver.awaitReceived("\"type\":\"stopMedia\"", 10);
            // The captured frame is served as an /image/ path in the 900s, answering 200 with a
            // size whose first digit is not 0.
            receiver.await(line -> line.matches("fetched /image/9\\d\\d 200 [1-9].*"), 10);

            // Going back must restore the list at the pause point (startTimeMs 2400000) and fetch
            // /video/22 again.
            activity.getOnBackPressedDispatcher().onBackPressed();
            receiver.awaitReceived("\"startTimeMs\":2400000", 10);
            receiver.await(line -> line.equals("fetched /video/22 200 1022"), 10);

            // Saving the screenshot sends a request with callbackId 1000 to the receiver, which
            // answers with a served screenshot.
            activity.findViewById(R.id.iv_video_save_capture).performClick();
            receiver.awaitReceived("\"callbackId\":1000", 10);
            receiver.await(line -> line.startsWith("served screenshot"), 10);
            // the frame and the screenshot, each saved and scanned into the media store
            idleUntil(() -> MediaRows.rows.stream().filter(row -> "Download".equals(row.get(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME))).count() == 2
                    && activity.findViewById(R.id.iv_video_save_capture).isEnabled());
        }
    }
}
