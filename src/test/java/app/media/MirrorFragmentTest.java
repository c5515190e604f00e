/*
 * openMirror registers a decoder for video/avc that keeps each input unit in decoded, opens the
 * mirror from HomeActivity and hands its TextureView a 1280 by 720 surface. The tests then make
 * the receiver send messages and wait either for messages it recorded or for its own log lines
 * such as "< stream" and "served screenshot". JUnit builds a new instance per test, so decoded
 * starts empty each time.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.control.ControlActivity;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.Session;

import app.cast.ConnectionManager;
import app.common.PermissionLists;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class MirrorFragmentTest {
    /**
     * A CopyOnWriteArrayList lets the test read size and elements while the decoder callback is
     * adding units.
     */
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();

    private HomeActivity openMirror(ReceiverStandIn receiver) throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Each queued input buffer is copied out whole into one array, so every entry is exactly
        // what the app fed the decoder.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 1024, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(unit);
        }));
        HomeActivity activity = Session.connectAndOpenHome(receiver.address()).get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_mirror).performClick();
        ShadowLooper.idleMainLooper();
        TextureView video = activity.findViewById(R.id.mirrorTextureView);
        // The system hands the view its surface once it is drawn.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        return activity;
    }

    /** TCP mirror: the receiver's H.264 reaches the decoder; its stop leaves and ends the stream. */
    @Test
    public void tcpMirrorDecodesReceiverScreenUntilReceiverStops() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            HomeActivity activity = openMirror(receiver);
            TextureView video = activity.findViewById(R.id.mirrorTextureView);
            // The view's ratio is already 1920:1080 before the call start is checked.
            assertEquals("1920:1080", ((ConstraintLayout.LayoutParams) video.getLayoutParams()).dimensionRatio);
            receiver.awaitReceived("\"type\":\"startCallTcp\"", 10);
            // The line naming synchronization shows the receiver's stream channel opened.
            receiver.await(line -> line.startsWith("< stream") && line.contains("synchronization"), 10);
            Session.idleUntil(() -> decoded.size() >= 3, 10);
            // Index 4 skips a four-byte start code to reach the first unit's header byte.
            assertEquals(0x67, decoded.get(0)[4]); // the first unit leads with its SPS

            // The receiver's stopCallTcp makes the app remove the mirror view, send its own
            // stopCallTcp and end the stream, which the receiver logs as "stream stopped".
            receiver.command("send {\"type\":\"stopCallTcp\",\"direction\":\"down\"}");
            Session.idleUntil(() -> activity.findViewById(R.id.mirrorTextureView) == null, 10);
            receiver.awaitReceived("\"type\":\"stopCallTcp\"", 10);
            receiver.await(line -> line.equals("stream stopped"), 10);
        }
    }

    /** Touch and annotation, once the receiver allows both: lines in the receiver's pixels. */
    @Test
    public void touchAndAnnotationReachReceiverOnlyWhileAllowed() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            HomeActivity activity = openMirror(receiver);
            View touch = activity.findViewById(R.id.btn_mirror_touch);
            View annotation = activity.findViewById(R.id.btn_mirror_annotation);
            // Touch starts disabled until the receiver allows it.
            assertFalse(touch.isEnabled());
            // One update that allows both enables both buttons.
            receiver.command("send " + permission(true));
            Session.idleUntil(() -> touch.isEnabled() && annotation.isEnabled(), 10);

            activity.findViewById(R.id.btn_mirror_expend).performClick();
            touch.performClick();
            View screen = activity.findViewById(R.id.my_touch_view);
            // A quarter in from the left on the middle line of the letterboxed screen.
            float x = screen.getWidth() / 4f, y = screen.getHeight() / 2f;
            // Down at time 0 and up at 10 ms on the same point make a tap, sent as a down with
            // mode touch and then an up.
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            String down = receiver.awaitReceived("\"action\":\"down\"", 10);
            assertTrue(down, down.contains("\"mode\":\"touch\"") && down.contains("\"x\":480,\"y\":540"));
            receiver.awaitReceived("\"action\":\"up\"", 10);

            // In annotation mode red sends a strokeColor equal to the annotation_red color int,
            // and undo sends clearAnnotation with action undo.
            annotation.performClick();
            activity.findViewById(R.id.color_red).performClick();
            receiver.awaitReceived("\"strokeColor\":" + activity.getColor(R.color.annotation_red), 10);
            activity.findViewById(R.id.button_undo).performClick();
            receiver.awaitReceived("{\"type\":\"clearAnnotation\",\"action\":\"undo\"}", 10);

            // Withdrawing permission disables both buttons again.
            receiver.command("send " + permission(false));
            Session.idleUntil(() -> !touch.isEnabled() && !annotation.isEnabled(), 10);
        }
    }

    private static String permission(boolean allowed) {
        return "{\"type\":\"hostController\",\"cmd\":\"clientRefresh\",\"annotation\":" + allowed
                + ",\"touch\":" + allowed + ",\"visible\":true}";
    }

    /** A screenshot: the receiver's URL is downloaded into the gallery and the button comes back. */
    @Test
    public void screenshotIsDownloadedIntoGallery() throws Exception {
        // Storage permission is granted before the download so the file can be written under
        // Downloads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionLists.getStoragePermissions());
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            View save = openMirror(receiver).findViewById(R.id.btn_mirror_save);
            save.performClick();
            assertFalse(save.isEnabled());
            // The request carries callbackId 1000; the receiver then serves the image and logs
            // "served screenshot".
            receiver.awaitReceived("{\"type\":\"screenshot\",\"callbackId\":1000}", 10);
            receiver.await(line -> line.startsWith("served screenshot"), 10);
            // The saved file goes to the media scanner (whose answer re-enables the button).
            Session.idleUntil(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty(), 10);
            File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
            // The grandparent check means the file sits in a folder directly inside Downloads.
            assertTrue(saved.getParentFile().getParent().endsWith(Environment.DIRECTORY_DOWNLOADS));
            // readUnsignedShort reads the file's first two bytes big-endian.
            assertEquals(0xFFD8, new DataInputStream(new FileInputStream(saved)).readUnsignedShort()); // JPEG
        }
    }

    /** A screenshot the receiver can't take: the failure is shown and the button comes back. */
    @Test
    public void screenshotErrorShowsFailureAndReenablesButton() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionLists.getStoragePermissions());
        // The receiver is started with "--screenshot-error" and "3", so the screenshot request
        // fails.
        try (ReceiverStandIn receiver = new ReceiverStandIn("--screenshot-error", "3")) {
            View save = openMirror(receiver).findViewById(R.id.btn_mirror_save);
            save.performClick();
            receiver.awaitReceived("\"type\":\"screenshot\"", 10);
            // The button comes back after the failure too, and the latest toast is
            // screenshot_failed.
            Session.idleUntil(save::isEnabled, 10);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.screenshot_failed),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    /** The bar's host button opens host control (not host: its request page), closed with the mirror when sync stops. */
    @Test
    public void hostButtonOpensHostControl() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            HomeActivity activity = openMirror(receiver);
            activity.findViewById(R.id.btn_mirror_expend).performClick();
            activity.findViewById(R.id.btn_mirror_host).performClick();
            MyApplication.isKilled = false; // the app was started through MainActivity
            // The intent HomeActivity started is built into a real ControlActivity; the wait for
            // btn_request_host shows it opened on the request page.
            ControlActivity control = Robolectric.buildActivity(ControlActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            Session.idleUntil(() -> control.findViewById(R.id.btn_request_host) != null, 10);
            // A synchronize status of false from the receiver finishes ControlActivity.
            receiver.command("send {\"type\":\"synchronize\",\"cmd\":\"status\",\"action\":\"false\"}");
            Session.idleUntil(control::isFinishing, 10);
            ConnectionManager.getInstance().setSynchronize(true); // as a new session starts
        }
    }
}
