package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brarovex.qshare.R;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.Session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class MirrorFragmentTest {
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();

    private HomeActivity openMirror(ReceiverStandIn receiver) throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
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
            assertEquals("1920:1080", ((ConstraintLayout.LayoutParams) video.getLayoutParams()).dimensionRatio);
            receiver.awaitReceived("\"type\":\"startCallTcp\"", 10);
            receiver.await(line -> line.startsWith("< stream") && line.contains("synchronization"), 10);
            Session.idleUntil(() -> decoded.size() >= 3, 10);
            assertEquals(0x67, decoded.get(0)[4]); // the first unit leads with its SPS

            receiver.command("send {\"type\":\"stopCallTcp\",\"direction\":\"down\"}");
            receiver.awaitReceived("\"type\":\"stopCallTcp\"", 10);
            receiver.await(line -> line.equals("stream stopped"), 10);
            Session.idleUntil(() -> activity.findViewById(R.id.btn_mirror) != null, 10);
        }
    }
}
