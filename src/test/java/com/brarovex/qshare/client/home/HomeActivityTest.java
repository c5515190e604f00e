/*
 * Runs the home screen against a ReceiverStandIn. The tests cover the receiver's name in the
 * toolbar, the stop message on Back, and the return to search after heartbeats stop. They also
 * cover the overlay-permission dialog and its system settings round trip, and a host request
 * dialog shown over another dialog. The static ShadowSettings overlay flag decides whether
 * HomeActivity asks for the permission, so each test sets it first.
 */
package com.brarovex.qshare.client.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.bean.transfer.TransferAction;
import com.brarovex.qshare.client.search.FindAndConnectTest;
import com.brarovex.qshare.client.search.SearchActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

import app.cast.AppConfig;
import app.cast.CastMessages;
import app.cast.SocketClient;
import app.common.DialogHelper;
import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /** The home screen shows the receiver; Back sends connection/stop and returns to search. */
    @Test
    public void homeShowsReceiverAndBackLeavesSession() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--name", "Hall")) {
            // With the overlay permission granted, no permission dialog covers the screen.
            ShadowSettings.setCanDrawOverlays(true);
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            HomeActivity activity = controller.get();
            ShadowLooper.idleMainLooper();
            TextView title = activity.findViewById(R.id.lt_toobar_title_text);
            assertEquals("Hall", title.getText().toString());

            // Back must send a stop command and open the search screen.
            activity.getOnBackPressedDispatcher().onBackPressed();
            receiver.awaitReceived("\"cmd\":\"stop\"", 10);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** The receiver stops acking on the home screen: the session is kept and the search screen links again. */
    @Test
    public void heartbeatLossReturnsToSearch() throws Exception {
        // The event bus is reset first, so subscribers left from earlier tests do not react to
        // this session's events.
        FindAndConnectTest.resetEventBus();
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            ShadowSettings.setCanDrawOverlays(true);
            Session.connectAndOpenHome(receiver.address());
            ShadowLooper.idleMainLooper();
            MyApplication.getInstance().keepAlive = false;
            receiver.command("mute");
            Session.idleUntil(() -> MyApplication.getInstance().keepAlive, 25);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());

            // the search screen links again once the receiver answers
            receiver.awaitReceived("\"type\":\"clientInfo\"", 1);
            // As in the launcher test, services_url is written synchronously before SearchActivity
            // is built from the recorded intent.
            RuntimeEnvironment.getApplication().getSharedPreferences("qshare_prefs", 0).edit()
                    .putString("services_url", "http://127.0.0.1:9").commit();
            Robolectric.buildActivity(SearchActivity.class, next).setup();
            receiver.command("unmute");
            FindAndConnectTest.waitForReceived(receiver, "\"type\":\"clientInfo\"");
        } finally {
            // Auto-reconnect and the socket are reset even on failure, so reconnect attempts do
            // not run into later tests.
            SocketClient.getInstance().cancelAutoReconnect();
            SocketClient.getInstance().resetConnectionAsync();
        }
    }

    /**
     * Without the overlay permission the home screen asks for it. The system's screen answers
     * RESULT_CANCELED either way: allowed there, the session goes on; still refused, it ends.
     */
    @Test
    public void overlayRefusalAloneEndsTheSession() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            // The flag is cleared so the home screen runs its normal path instead of restarting at
            // MainActivity.
            MyApplication.isKilled = false;
            ShadowSettings.setCanDrawOverlays(false);
            // First round: the permission is granted in the system screen, so the session goes on
            // and nothing else is started.
            HomeActivity allowed = askOverlay(Session.connectAndOpenHome(receiver.address()).get(), true);
            assertFalse(allowed.isFinishing());
            assertNull(shadowOf(allowed).getNextStartedActivity());

            ShadowSettings.setCanDrawOverlays(false);
            // Second round on a new home screen: the permission is still refused, and the session
            // ends with a stop command.
            askOverlay(Robolectric.buildActivity(HomeActivity.class).setup().get(), false);
            receiver.awaitReceived("\"cmd\":\"stop\"", 10);
        }
    }

    /** A host request shown on return over the overlay dialog is the active dialog, which do-not-disturb closes. */
    @Test
    public void hostRequestOverAnotherDialogIsActive() {
        // Without the overlay permission the home screen shows its overlay dialog after a short
        // delay, which the 300 ms idle lets appear.
        CastMessages.receiveHostInfo("{\"type\":\"hostInfo\",\"protocolVersion\":1,\"androidSdkLevel\":34,\"ifpName\":\"Hall\"}", () -> { });
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppConfig.getInstance().setTransferAction(new Gson().fromJson("{\"name\":\"Phone\"}", TransferAction.class));
        // A pending transfer action is shown when the screen resumes, on top of the overlay
        // dialog. It must be the active dialog that DialogHelper tracks and dismisses.
        home.pause().resume();
        assertTrue(DialogHelper.isActive());
        DialogHelper.dismissDialog();
    }

    /** Answers the overlay dialog with OK, then the system screen with or without the permission. */
    private static HomeActivity askOverlay(HomeActivity activity, boolean allowInSystem) {
        // The overlay dialog is posted with a delay, so the looper is advanced 300 ms before the
        // latest dialog is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.title_save_confirm), ((TextView) ask.findViewById(R.id.alert_title)).getText().toString());
        ask.findViewById(R.id.action_ok).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // Clearing the recorded starts leaves only what the activity does after the result for the
        // caller to check.
        shadow.clearNextStartedActivities();
        ShadowSettings.setCanDrawOverlays(allowInSystem);
        // The settings screen always returns RESULT_CANCELED, so the activity has to read
        // canDrawOverlays again to tell the two outcomes apart.
        shadow.callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
