/*
 * Opens the receiver's screen over WebRTC from HomeActivity, with the NativeHandles shadows
 * letting the call be built, then drives the mirror's annotate and touch buttons with
 * clientRefresh messages sent from the receiver. Both views are looked up once and then polled
 * with idleUntil, since each refresh arrives asynchronously over the connection.
 */
package app.media;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brarovex.qshare.R;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.webrtc.NativeHandles;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.webrtc", shadows = {NativeHandles.Factory.class, NativeHandles.Connection.class, NativeHandles.Source.class})
public class CameraMirrorFragmentTest {
    /** WebRTC mirror: the receiver's call down is taken; one clientRefresh allows annotation and touch together. */
    @Test
    public void webRtcMirrorTakesBothPermissionsAtOnce() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "webrtc")) {
            ShadowSettings.setCanDrawOverlays(true);
            HomeActivity activity = Session.connectAndOpenHome(receiver.address()).get();
            ShadowLooper.idleMainLooper();
            activity.findViewById(R.id.btn_mirror).performClick();
            ShadowLooper.idleMainLooper();
            String startCall = receiver.awaitReceived("\"type\":\"startCall\"", 10);
            assertTrue(startCall, startCall.contains("\"direction\":\"down\""));
            // The fragment is found by the tag mirror_down, the tag the USB camera test checks is
            // gone after leaving.
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("mirror_down") instanceof CameraMirrorFragment);

            View annotate = activity.findViewById(R.id.annotateButton);
            View touch = activity.findViewById(R.id.touchButton);
            // Denying both first shows that one message turns both off, before the next one turns
            // both on.
            receiver.command("send " + permission(false));
            Session.idleUntil(() -> !annotate.isEnabled() && !touch.isEnabled(), 10);
            receiver.command("send " + permission(true));
            Session.idleUntil(() -> annotate.isEnabled() && touch.isEnabled(), 10);
        }
    }

    private static String permission(boolean allowed) {
        // One message sets annotation and touch to the same value, with visible always true.
        return "{\"type\":\"hostController\",\"cmd\":\"clientRefresh\",\"annotation\":" + allowed
                + ",\"touch\":" + allowed + ",\"visible\":true}";
    }
}
