package app.media;

import com.brarovex.qshare.R;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "org.webrtc")
public class CameraCastTest {

    @Test
    public void cameraCall() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "webrtc")) {
            ActivityController<HomeActivity> home = Session.connectAndOpenHome(receiver.address());
            ShadowLooper.idleMainLooper();
            home.get().findViewById(R.id.btn_camera).performClick();
            ShadowLooper.idleMainLooper();
            receiver.awaitReceived("startCall", 10);
        }
    }
}
