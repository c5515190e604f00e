/*
 * Drives a connected session from the home screen's camera button to a pause, then checks the
 * service that the pause starts. While the camera permission is granted, the service must run as a
 * camera-type foreground service with the app's notification title. A second instance, created
 * from the same intent after the permission is denied, must stop itself without posting a
 * notification. The receiver is opened in try-with-resources, so it is closed even when an
 * assertion fails.
 */
package com.brarovex.qshare.client.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;

import stubs.ReceiverStandIn;

/**
 * The camera sent to the receiver goes on in the background: leaving the camera screen starts the
 * camera-type foreground service, which without the camera permission stops itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.webrtc")
public class LocalRecordingServiceTest {
    @Test
    public void cameraCastPausedStartsTheCameraService() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "webrtc")) {
            Application app = RuntimeEnvironment.getApplication();
            // The flag is static, so a value left by an earlier test would carry over; it is
            // cleared before the session starts.
            MyApplication.isKilled = false;
            ShadowSettings.setCanDrawOverlays(true);
            // Granted first so the first service instance can go foreground; it is denied further
            // down for the second instance.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            ShadowLooper.idleMainLooper();
            controller.get().findViewById(R.id.btn_camera).performClick();
            ShadowLooper.idleMainLooper();
            // The cast must be running before the pause, so the test waits until the receiver has
            // seen a camera-category message.
            receiver.awaitReceived("\"category\":\"camera\"", 10);
            // Drops services started while connecting and opening home, so the next started
            // service can only come from the pause.
            shadowOf(app).clearStartedServices();

            controller.pause();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(LocalRecordingService.class.getName(), started.getComponent().getClassName());
            // Built from the very intent the pause sent, and only created, not started: the
            // assertions below expect create alone to choose the foreground type and post the
            // notification.
            LocalRecordingService recording = Robolectric.buildService(LocalRecordingService.class, started).create().get();
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, recording.getForegroundServiceType());
            ShadowService service = shadowOf(recording);
            assertEquals(app.getString(R.string.notification_title),
                    service.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

            // The permission changes between two separately built instances of one intent; a null
            // last notification shows the second never went foreground.
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
            service = shadowOf(Robolectric.buildService(LocalRecordingService.class, started).create().get());
            assertTrue(service.isStoppedBySelf());
            assertNull(service.getLastForegroundNotification());
            controller.stop().destroy();
        }
    }
}
