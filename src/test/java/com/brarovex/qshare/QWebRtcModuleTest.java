/*
 * Tests QWebRtcModule in two parts. The private static preferCodec is called through reflection on
 * a fixed SDP offer to check codec reordering. The call tests build modules with a callback that
 * hands out one shared fake capturer and counts onClosed. They read private fields by reflection
 * to see what teardown left behind, and they set ConnectionManager's hostInfo directly, which
 * @After resets. NativeHandles shadows answer native WebRTC calls in the instrumented org.webrtc
 * package.
 */
package com.brarovex.qshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.cast.CastMode;
import app.cast.ConnectionManager;
import app.cast.EventMessage;

import com.brarovex.qshare.bean.peer.HostInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.CapturerObserver;
import org.webrtc.MediaStream;
import org.webrtc.NativeHandles;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

/**
 * The offer's codec order, and a call's life with native WebRTC answered by handles (nothing is
 * encoded or sent).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.webrtc", shadows = {NativeHandles.Factory.class, NativeHandles.Connection.class, NativeHandles.Source.class})
public class QWebRtcModuleTest {
    private static final String OFFER = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\na=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98\r\na=rtpmap:96 H264/90000\r\na=rtpmap:97 rtx/90000\r\n"
            + "a=rtpmap:98 VP8/90000\r\n";

    private static String prefer(String sdp, String codec, boolean audio) throws Exception {
        Method preferCodec = QWebRtcModule.class.getDeclaredMethod("preferCodec", String.class, String.class, boolean.class);
        preferCodec.setAccessible(true);
        // A null target works here because preferCodec is static.
        return (String) preferCodec.invoke(null, sdp, codec, audio);
    }

    @Test
    public void vp8IsMovedToTheFrontOfTheVideoLineOnly() throws Exception {
        String offer = prefer(OFFER, "VP8", false);
        // Only payload 98 moves to the front of the video m-line; the remaining order 96 97 and
        // the audio line stay as they were.
        assertEquals(OFFER.replace("SAVPF 96 97 98", "SAVPF 98 96 97"), offer);
        // a codec the offer lacks, or a missing media line, leaves the description as it was
        assertEquals(OFFER, prefer(OFFER, "AV1", false));
        assertEquals("v=0\r\n", prefer("v=0\r\n", "VP8", false));
    }

    private final Capturer capturer = new Capturer();
    // Counts onClosed calls across every module this test instance builds.
    private int closed;

    private final QWebRtcModule.WebRtcCallback callback = new QWebRtcModule.WebRtcCallback() {
        public void onConnected(QWebRtcModule client) {}
        // Screen and camera modules both get this same capturer, so its disposed flag shows
        // whether any module disposed it.
        public VideoCapturer createExternalCapturer() { return capturer; }
        public VideoCapturer createCameraCapturer() { return capturer; }
        public void onError() {}
        public void onClosed(QWebRtcModule client, boolean fromPeer) { closed++; }
    };

    private static class Capturer implements VideoCapturer {
        boolean disposed;
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
        public void startCapture(int width, int height, int framerate) {}
        public void stopCapture() {}
        public void changeCaptureFormat(int width, int height, int framerate) {}
        public void dispose() { disposed = true; }
        public boolean isScreencast() { return false; }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass is not found here.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void hostInfo(HostInfo info) throws Exception {
        Field field = ConnectionManager.class.getDeclaredField("hostInfo");
        field.setAccessible(true);
        field.set(ConnectionManager.getInstance(), info);
    }

    @After
    public void clearHost() throws Exception {
        // hostInfo lives on the ConnectionManager singleton, so it is cleared after every test to
        // keep one test's host out of the next.
        hostInfo(null);
    }

    /** A screen cast without audio takes the receiver's mic switches; its end stops the stats polling. */
    @Test
    public void castWithoutAudioTakesMicSwitchesAndItsEndStopsTheStats() throws Exception {
        QWebRtcModule module = new QWebRtcModule(CastMode.WEB_RTC_CAST, new QWebRtcModule.WebRtcConfig(),
                RuntimeEnvironment.getApplication(), null, callback);
        EventMessage hostMic = new EventMessage("enable_host_audio_track");
        hostMic.setEnabled(true);
        // The host-audio switch event goes straight to onEvent before stats polling starts;
        // clearAndDisconnect must then leave statsThread null.
        module.onEvent(hostMic);
        module.startStatsMonitoring();
        module.clearAndDisconnect();
        assertNull(field(module, "statsThread"));
    }

    /** The end of a camera call disposes its stream, capture and factory; a call built beside it keeps its own. */
    @Test
    public void endOfACallDisposesWhatItBuilt() throws Exception {
        hostInfo(new HostInfo());
        QWebRtcModule.WebRtcConfig config = new QWebRtcModule.WebRtcConfig();
        config.enableVideoTrack = true;
        config.enableAudioTrack = true;
        QWebRtcModule first = new QWebRtcModule(CastMode.WEB_RTC_CAMERA, config, RuntimeEnvironment.getApplication(), null, callback);
        PeerConnectionFactory factory = (PeerConnectionFactory) field(first, "factory");
        MediaStream stream = (MediaStream) field(first, "localStream");
        QWebRtcModule second = new QWebRtcModule(CastMode.WEB_RTC_CAMERA, config, RuntimeEnvironment.getApplication(), null, callback);

        first.disconnect(false);
        // The close may come after disconnect returns, so the main looper is idled for up to 100 ×
        // 20 ms = 2 s until onClosed has run.
        for (int i = 0; i < 100 && closed == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, closed);
        assertTrue(capturer.disposed);
        // Disposing the stream again and using the factory both throw, which shows the first call
        // released them; the second module's factory still makes a stream, so teardown touched
        // only the first module's objects.
        assertThrows(IllegalStateException.class, stream::dispose);
        assertThrows(IllegalStateException.class, () -> factory.createLocalMediaStream("ARDAMS"));
        ((PeerConnectionFactory) field(second, "factory")).createLocalMediaStream("ARDAMS").dispose();
        second.clearAndDisconnect();
    }
}
