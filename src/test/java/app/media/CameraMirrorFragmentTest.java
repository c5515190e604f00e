package app.media;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brarovex.qshare.R;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraMirrorFragmentTest {
    /** WebRTC mirror: the view is joined up to native WebRTC, which Linux can't load. */
    @Test
    public void webRtcMirrorRunsUpToNativeWebRtc() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "webrtc")) {
            ShadowSettings.setCanDrawOverlays(true);
            HomeActivity activity = Session.connectAndOpenHome(receiver.address()).get();
            ShadowLooper.idleMainLooper();
            activity.findViewById(R.id.btn_mirror).performClick();
            // The renderer is set up; the peer connection factory then loads native WebRTC.
            UnsatisfiedLinkError boundary = assertThrows(UnsatisfiedLinkError.class, ShadowLooper::idleMainLooper);
            assertTrue(boundary.getMessage().contains("jingle_peerconnection_so"));
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("mirror_down") instanceof CameraMirrorFragment);
        }
    }
}
