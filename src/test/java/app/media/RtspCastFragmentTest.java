/*
 * Opens the camera screen against a receiver in RTSP mode and calls the fake preview holder's
 * callbacks itself, as the test gives the SurfaceView no real surface. After half a second of
 * looper time the app has sent startCallRtsp and the receiver, playing the phone's stream, logs
 * each RTSP reply it gets. Leaving through back_icon must yield stopCallRtsp and a TEARDOWN
 * answered with 200.
 */
package app.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brarovex.qshare.R;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.Session;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class RtspCastFragmentTest {

    /** Camera over RTSP: the phone's server on 2266 is played by the receiver, then stopped. */
    @Test
    public void sendsTheCameraOverRtsp() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "rtsp")) {
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            HomeActivity home = controller.get();
            ShadowLooper.idleMainLooper();
            home.findViewById(R.id.btn_camera).performClick();
            ShadowLooper.idleMainLooper();
            SurfaceView preview = home.findViewById(R.id.preview_view);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            // The callbacks are copied first, so one that adds or removes a callback inside
            // surfaceCreated doesn't change the list being iterated.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
            // Half a second of looper time lets delayed start steps run before the receiver is
            // checked.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

            assertTrue(receiver.awaitReceived("\"type\":\"startCallRtsp\"", 10).contains(":2266/"));
            String description = receiver.await(line -> line.startsWith("rtsp DESCRIBE"), 10);
            // The DESCRIBE answer must be 200 OK and describe H.264 with a 90000 clock, 1280 by
            // 720 and 20 frames a second.
            assertTrue(description, description.contains("200 OK") && description.contains("H264/90000")
                    && description.contains("1280-720") && description.contains("framerate:20"));
            receiver.await(line -> line.startsWith("rtsp PLAY RTSP/1.0 200"), 10);

            home.findViewById(R.id.back_icon).performClick();
            ShadowLooper.idleMainLooper();
            receiver.awaitReceived("\"type\":\"stopCallRtsp\"", 10);
            receiver.await(line -> line.startsWith("rtsp TEARDOWN RTSP/1.0 200"), 10);
            // surfaceDestroyed is called only after the stream was torn down, then the activity
            // goes through its teardown.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceDestroyed(holder);
            controller.pause().stop().destroy();
        }
    }

    /** Started in landscape, the receiver is told the landscape rotation. */
    @Test
    @Config(qualifiers = "land")
    public void announcesTheLandscapeRotation() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "rtsp")) {
            HomeActivity home = Session.connectAndOpenHome(receiver.address()).get();
            ShadowLooper.idleMainLooper();
            home.findViewById(R.id.btn_camera).performClick();
            ShadowLooper.idleMainLooper();
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) home.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // Under the land qualifier the startCallRtsp message carries rotation 0.
            assertTrue(receiver.awaitReceived("\"type\":\"startCallRtsp\"", 10).contains("\"rotation\":0"));
        }
    }
}
