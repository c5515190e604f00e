package com.brarovex.qshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import app.cast.AppConfig;
import app.cast.SocketClient;
import app.common.NotificationHelper;

import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCastTest {
    /**
     * A screen cast runs; going to the background shows the casting notification, coming back
     * (through the notification) cancels it, and the home screen destroyed in the background
     * ends the session.
     */
    @Test
    public void backgroundWhileCastingNotifiesAndDestroyEndsSession() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "tcp")) {
            ActivityController<HomeActivity> controller = Session.startScreenCast(receiver.address());
            HomeActivity activity = controller.get();
            assertTrue(AppConfig.getInstance().isCastStarted());

            // The casting notification is posted under its type's ordinal, so this id finds it now
            // and shows it cancelled later.
            int id = NotificationHelper.NotificationType.CASTING.ordinal();
            ShadowNotificationManager notifications = shadowOf((NotificationManager)
                    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
            controller.pause().stop();
            Notification casting = notifications.getNotification(id);
            assertEquals(activity.getString(R.string.notification_bg_show_text),
                    casting.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // A tap on it while the session's task is there goes back to that task, not to search.
            Intent tap = shadowOf(casting.contentIntent).getSavedIntent();
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap);
            // Not being task root mimics a session task already on the stack; the recorded starts
            // are cleared so the null check below sees only what MainActivity starts.
            shadowOf(main.get()).setIsTaskRoot(false);
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            main.create();
            assertTrue(main.get().isFinishing());
            assertNull(shadowOf(main.get()).getNextStartedActivity());
            main.destroy();
            controller.restart().resume();
            assertNull(notifications.getNotification(id));

            controller.pause().stop().destroy();
            receiver.awaitReceived("\"type\":\"connection\",\"cmd\":\"stop\"", 10);
            // The socket may still be connected when the stop line arrives, so the test waits up
            // to ten seconds for it to drop before checking the cast flag.
            Session.idleUntil(() -> !SocketClient.getInstance().isConnected(), 10);
            assertFalse(AppConfig.getInstance().isCastStarted());
        }
    }
}
