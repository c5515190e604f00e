/*
 * End-to-end screen-cast tests, one per transport. Each test starts a cast through
 * Session.startScreenCast, follows the receiver's log lines and the virtual displays the cast
 * creates, then stops the cast with the same button. castDisplay is the shared probe. A display
 * found by name means the capture is live, and its real size is the resolution in effect. Null
 * means the display was released.
 */
package com.brarovex.qshare.client.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

import app.cast.AppConfig;

import com.brarovex.qshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import org.webrtc.NativeHandles;

import stubs.ReceiverStandIn;

/** The phone's screen cast from the home screen's cast button. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCastTest {

    /** The virtual display that draws the screen into the cast's encoder, or null. */
    private static Display castDisplay(String name) {
        // Walks every display the DisplayManager knows and returns the first exact name match;
        // null, when no display has that name, is read by the tests as the capture having been
        // released.
        DisplayManager manager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        for (Display display : manager.getDisplays()) {
            if (display.getName().equals(name)) {
                return display;
            }
        }
        return null;
    }

    /**
     * Over TCP: the upload link reaches the receiver's sink, whose cast parameters (half the size)
     * restart the encoder; pressing the button again ends the cast with stopCallTcp "up".
     */
    @Test
    public void tcpCastLinksToTheSinkAndFollowsTheReceiversParameters() throws Exception {
        // The extra arguments choose TCP and a resolution factor of 0.5, which the assertion below
        // expects as half the configured width and height.
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "tcp", "--cast-resolution", "0.5")) {
            ActivityController<HomeActivity> controller = Session.startScreenCast(receiver.address());
            HomeActivity activity = controller.get();

            // The first upload link has to appear before the parameter message, so that the
            // encoder restart the parameter causes is what closes it.
            receiver.await(line -> line.equals("upload linked " + ReceiverStandIn.PHONE_ADDRESS), 10);
            receiver.await(line -> line.startsWith("> ") && line.contains("\"cmd\":\"parameter\""), 10);
            // the encoder draws the screen at half size; its restart closed the first upload link
            Session.idleUntil(() -> castDisplay("MediaEncoder") != null, 10);
            receiver.await(line -> line.startsWith("upload closed "), 10);
            Point size = new Point();
            castDisplay("MediaEncoder").getRealSize(size);
            // Integer division: a configured 1080x2340, for example, gives an expected 540x1170,
            // and an odd dimension loses its half pixel.
            assertEquals(new Point(AppConfig.getInstance().getDisplayWidth() / 2, AppConfig.getInstance().getDisplayHeight() / 2), size);

            activity.findViewById(R.id.btn_screen_cast).performClick();
            receiver.awaitReceived("{\"type\":\"stopCallTcp\",\"direction\":\"up\"}", 10);
            // No idling happens between the stop message and this check, so the encoder display
            // must already be gone when the stop is sent.
            assertNull(castDisplay("MediaEncoder"));
            controller.pause().stop().destroy();
        }
    }

    /**
     * Over WebRTC on a 16:9 screen: the receiver's resolution scales the 1920x1080 capture and its
     * texture, never below 960x540; the stop releases the display. Native WebRTC answers with
     * handles only, so the call runs up to the capture.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp", instrumentedPackages = "org.webrtc",
            shadows = {NativeHandles.Factory.class, NativeHandles.Connection.class, NativeHandles.Source.class})
    public void webRtcCastScalesItsCaptureByTheReceiversParameters() throws Exception {
        // Only the transport is chosen here; the resolution arrives later through parameter
        // commands the test sends itself.
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "webrtc")) {
            ActivityController<HomeActivity> controller = Session.startScreenCast(receiver.address());
            HomeActivity activity = controller.get();
            // The capture display is read only after the VP8 setting has gone out, by which point
            // it is expected to exist at its starting size.
            receiver.awaitReceived("\"use_vp8\":\"1\"", 10);
            Point size = new Point();
            castDisplay("WebRTC_ScreenCapture").getRealSize(size);
            assertEquals(new Point(1920, 1080), size);

            // Template for the receiver's send command; %s is the resolution factor, and the fps
            // and bitrate fields stay the same for both sends.
            String parameter = "send {\"type\":\"cast\",\"cmd\":\"parameter\",\"resolution\":%s,\"fps\":15,"
                    + "\"minimumBitrate\":1000000,\"maximumBitrate\":4000000}";
            receiver.command(String.format(parameter, "0.75"));
            // 0.75 of 1920x1080 is 1440x810; each pass refills the shared Point until the display
            // reports that size.
            Session.idleUntil(() -> {
                castDisplay("WebRTC_ScreenCapture").getRealSize(size);
                return size.x == 1440 && size.y == 810;
            }, 10);
            // Reaches the capturer through private fields by name, so renaming homeFragment,
            // screenCapturer or surfaceTextureHelper breaks this test at run time, not at compile
            // time.
            Object capturer = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "homeFragment"), "screenCapturer");
            Object texture = ReflectionHelpers.getField(capturer, "surfaceTextureHelper");
            // The texture's width is waited on separately from the display's, at the same 1440.
            Session.idleUntil(() -> (int) ReflectionHelpers.getField(texture, "textureWidth") == 1440, 10);
            // 0.25 would give 480x270, yet the wait below expects 960x540, the smallest size the
            // capture keeps.
            receiver.command(String.format(parameter, "0.25"));
            Session.idleUntil(() -> {
                castDisplay("WebRTC_ScreenCapture").getRealSize(size);
                return size.x == 960 && size.y == 540;
            }, 10);
            activity.findViewById(R.id.btn_screen_cast).performClick();
            // Unlike the TCP case, the release here is polled for, because it is not expected to
            // happen at once.
            Session.idleUntil(() -> castDisplay("WebRTC_ScreenCapture") == null, 10);
            controller.pause().stop().destroy();
        }
    }
}
