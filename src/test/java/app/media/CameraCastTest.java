package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import app.cast.AppConfig;

import com.brarovex.qshare.QWebRtcModule;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.Session;
import com.brarovex.qshare.client.media.MediaRows;
import com.brarovex.qshare.client.media.ShowMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import state.RequestCodeHolder;
import stubs.ReceiverStandIn;

/**
 * The phone's camera sent to the receiver. Native WebRTC has no Linux library: with org.webrtc
 * instrumented its native calls answer nothing, so the call runs up to the peer connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.webrtc")
public class CameraCastTest {

    @Test
    public void startsTheCameraCallAndTogglesTheMicrophone() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "webrtc")) {
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            HomeActivity home = controller.get();
            ShadowLooper.idleMainLooper();
            home.findViewById(R.id.btn_camera).performClick();
            ShadowLooper.idleMainLooper();
            String startCall = receiver.awaitReceived("\"type\":\"startCall\"", 10);
            assertTrue(startCall, startCall.contains("\"direction\":\"up\",\"category\":\"camera\""));
            receiver.awaitReceived("\"keepDisplay\":true", 10);

            // the microphone button sends the state it shows, first on, then off
            home.findViewById(R.id.mic_button_alt).performClick();
            assertTrue(AppConfig.getInstance().isRecording());
            home.findViewById(R.id.mic_button_alt_landscape).performClick();
            assertFalse(AppConfig.getInstance().isRecording());
            controller.pause().stop().destroy();
        }
    }

    /** A captured still: the share dialog, the photo saved and scanned, then the player shows it. */
    @Test
    @Config(shadows = MediaRows.Scanner.class)
    public void sharesACapturedStill() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            MediaRows.setUp();
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            HomeActivity home = controller.get();
            ShadowLooper.idleMainLooper();
            // what CameraControls' frame listener does with the rendered frame
            new ShareDialogFragment(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
                    .show(home.getSupportFragmentManager(), ShareDialogFragment.class.getSimpleName());
            ShadowLooper.idleMainLooper();
            ShadowDialog.getLatestDialog().findViewById(R.id.footer_text).performClick();
            ShadowLooper.idleMainLooper();

            receiver.awaitReceived("\"type\":\"bye\"", 10);
            assertTrue(QWebRtcModule.sIsMediaShare);
            assertEquals(1102, RequestCodeHolder.getInstance().getRequestCode());
            assertEquals(4, AppConfig.getInstance().getReconnectType());
            assertTrue(RequestCodeHolder.getInstance().getMediaItems().get(0).getFile().isFile());
            Intent player = shadowOf(home).getNextStartedActivity();
            assertEquals(ShowMediaActivity.class.getName(), player.getComponent().getClassName());
            ActivityController<ShowMediaActivity> shown = Robolectric.buildActivity(ShowMediaActivity.class, player).setup();
            String playMedia = receiver.awaitReceived("\"type\":\"playMedia\"", 10);
            assertTrue(playMedia, playMedia.contains("\"media\":\"image\""));
            shown.pause().stop().destroy();
            controller.pause().stop().destroy();
        }
    }
}
