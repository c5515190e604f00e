package com.brarovex.qshare.client.control;

import com.brarovex.qshare.client.home.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentManager;
import org.robolectric.RuntimeEnvironment;

import app.cast.AppConfig;
import app.cast.ConnectionManager;
import app.common.PrefsStore;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.bean.transfer.ClientList;
import com.brarovex.qshare.client.home.HomeActivity;

import java.util.function.BooleanSupplier;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class HostControlTest {

    /** The app's own connect path (clientInfo answered by hostInfo), then the control screen. */
    public static ActivityController<ControlActivity> openControl(ReceiverStandIn receiver) throws Exception {
        // AppConfig is a singleton, so a host role kept from an earlier test would skip the
        // not-host page.
        AppConfig.getInstance().setIsHost(false);
        MyApplication.isKilled = false; // the app was started through MainActivity
        // The host tutorial is turned off so it is not shown over the control screen the tests
        // click through.
        PrefsStore.setShowHostTutorial(RuntimeEnvironment.getApplication(), false);
        Session.connect(receiver.address());
        return Robolectric.buildActivity(ControlActivity.class).setup();
    }

    /** Asks for the host role from the not-host page; the stand-in approves with its client list. */
    public static ActivityController<ControlActivity> becomeHost(ReceiverStandIn receiver) throws Exception {
        ActivityController<ControlActivity> control = openControl(receiver);
        FragmentManager fragments = control.get().getSupportFragmentManager();
        // The request button only exists once the not-host fragment is attached, so the test waits
        // for its tag before clicking.
        idleUntil(() -> fragments.findFragmentByTag("host_not_get") != null);
        control.get().findViewById(R.id.btn_request_host).performClick();
        receiver.awaitReceived("\"action\":\"request\"", 10);
        // The fragment tag can appear before its views are inflated, so the test also waits for
        // the hostClientCount view that the tests read.
        idleUntil(() -> fragments.findFragmentByTag("host_get") != null
                && control.get().findViewById(R.id.hostClientCount) != null);
        return control;
    }

    /**
     * Session.idleUntil waits for the condition with a limit of 10. The extra main-looper idle
     * then runs work posted when the condition turned true, such as adapter updates.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        Session.idleUntil(condition, 10);
        ShadowLooper.idleMainLooper();
    }

    static RecyclerView list(ControlActivity activity) {
        return activity.findViewById(R.id.recycle_list);
    }

    /** A view in the given row of the client list. */
    static View row(ControlActivity activity, int position, int id) {
        RecyclerView list = list(activity);
        // An unattached RecyclerView never lays out its rows. Measuring and laying it out at 1080
        // by 1600 makes findViewHolderForAdapterPosition return a holder instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static void clickInDialog(int id) {
        // Idling first lets a dialog posted by the preceding click appear before ShadowDialog is
        // asked for it; idling after runs the click's effects.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void becomeHostShowsClientsInTabs() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            ControlActivity activity = becomeHost(receiver).get();
            // The host page shows a count of 4, while the default tab lists 2 rows. The mirror and
            // connect tabs each narrow the list to one row.
            assertEquals("4", ((TextView) activity.findViewById(R.id.hostClientCount)).getText().toString());
            assertEquals(2, list(activity).getAdapter().getItemCount());
            activity.findViewById(R.id.group_mirror).performClick();
            idleUntil(() -> list(activity).getAdapter().getItemCount() == 1);
            activity.findViewById(R.id.group_connect).performClick();
            idleUntil(() -> list(activity).getAdapter().getItemCount() == 1);
            assertTrue(AppConfig.getInstance().isSameClient(ReceiverStandIn.PHONE_ADDRESS, null));
        }
    }

    /** Leaving the help view shows the clients of now, not those the screen was opened with. */
    @Test
    public void helpViewReturnsToTheCurrentClients() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            ControlActivity activity = becomeHost(receiver).get();
            // The client list is replaced after the screen opened with three entries. The adapter
            // must show 3 once the help view is closed, not the earlier 2.
            ConnectionManager.getInstance().setClientList(new Gson().fromJson("{\"data\":{\"list\":[{\"ip\":\"10.77.0.21\",\"status\":1},"
                    + "{\"ip\":\"10.77.0.22\",\"status\":1},{\"ip\":\"10.77.0.23\",\"status\":1}]}}", ClientList.class));
            activity.findViewById(R.id.hostHelp).performClick();
            // A down event on the help view's background closes it, with no click needed.
            activity.findViewById(R.id.hostForegroundBackground).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertEquals(3, list(activity).getAdapter().getItemCount());
        }
    }

    @Test
    public void refusedHostStaysOnNotHostPage() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--host", "deny")) {
            ControlActivity activity = openControl(receiver).get();
            idleUntil(() -> activity.findViewById(R.id.btn_request_host) != null);
            View request = activity.findViewById(R.id.btn_request_host);
            request.performClick();
            // The button stays disabled while the request is pending, so it cannot be sent twice.
            assertFalse(request.isEnabled());
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            clickInDialog(R.id.action_ok);
            // Confirming the refusal dialog enables the button again and keeps the not-host
            // fragment and the non-host role.
            assertTrue(request.isEnabled());
            assertFalse(AppConfig.getInstance().isHost());
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("host_not_get"));
        }
    }

    @Test
    public void hostAnswersTransferRequest() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            ActivityController<ControlActivity> control = becomeHost(receiver);
            String request = "send {\"type\":\"hostController\",\"cmd\":\"transfer\",\"action\":\"request\",\"ip\":\"10.77.0.12\",\"name\":\"Tablet\"}";
            receiver.command(request);
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            clickInDialog(R.id.action_cancel);
            receiver.awaitReceived("\"action\":\"deny\"", 10);
            // After the deny, every shown dialog must be closed, so one request opened exactly one
            // dialog.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse("one request, one dialog", dialog.isShowing());
            }
            // The same request again, this time approved. Handing over the role finishes the
            // control screen and drops host status.
            receiver.command(request);
            idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
            clickInDialog(R.id.action_ok);
            receiver.awaitReceived("\"action\":\"approve\"", 10);
            assertTrue(control.get().isFinishing());
            assertFalse(AppConfig.getInstance().isHost());
        }
    }

    @Test
    public void hostSetsEachClient() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            ControlActivity activity = becomeHost(receiver).get();
            // Row 0's visibility icon sends visible false and its state icon sends display 1 for
            // that client.
            row(activity, 0, R.id.visibility_icon).performClick();
            receiver.awaitReceived("\"visible\":false", 10);
            row(activity, 0, R.id.state_icon).performClick();
            receiver.awaitReceived("\"display\":1", 10);
            activity.findViewById(R.id.group_mirror).performClick();
            idleUntil(() -> list(activity).getAdapter().getItemCount() == 1);
            row(activity, 0, R.id.annotation_button).performClick();
            // The annotation message must not carry a display field, which checks that the two
            // settings are sent separately.
            assertFalse(receiver.awaitReceived("\"annotation\":true", 10).contains("display"));
            row(activity, 0, R.id.touch_button).performClick();
            receiver.awaitReceived("\"touch\":true", 10);
            row(activity, 0, R.id.menu_button).performClick();
            clickInDialog(R.id.tv_transfer);
            receiver.awaitReceived("\"action\":\"request\",\"uid\":\"uid-10.77.0.13\"", 10);
            row(activity, 0, R.id.menu_button).performClick();
            // Abandon needs two confirmations, the menu item and then the dialog button, before
            // the transfer is sent and the screen finishes.
            clickInDialog(R.id.tv_abandon);
            clickInDialog(R.id.btn_abandon);
            receiver.awaitReceived("\"action\":\"transfer\",\"uid\":\"uid-10.77.0.13\"", 10);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void hostLayoutAndRoom() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            ControlActivity activity = becomeHost(receiver).get();
            activity.findViewById(R.id.hostSplits).performClick();
            receiver.awaitReceived("\"mode\":\"split\"", 10);
            activity.findViewById(R.id.hostFloating).performClick();
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The floating-window picker lives in a dialog's RecyclerView, so it is laid out by
            // hand like the client list before row 1 is clicked.
            RecyclerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.client_list);
            picker.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            picker.layout(0, 0, 800, 800);
            picker.findViewHolderForAdapterPosition(1).itemView.performClick();
            // Picking row 1 sends the uid of the client at 10.77.0.12.
            receiver.awaitReceived("\"uid\":\"uid-10.77.0.12\"", 10);
            activity.findViewById(R.id.hostDoNotDisturbToggle).performClick();
            receiver.awaitReceived("\"type\":\"doNotDisturb\"", 10);
            activity.findViewById(R.id.hostClearAllAnnotation).performClick();
            // Clearing annotations and disconnecting everyone each need an OK in a confirmation
            // dialog before anything is sent.
            clickInDialog(R.id.action_ok);
            receiver.awaitReceived("\"cmd\":\"clearAnnotation\"", 10);
            activity.findViewById(R.id.hostDisconnectAll).performClick();
            clickInDialog(R.id.action_ok);
            receiver.awaitReceived("disconnectAll", 10);
            // After disconnectAll the count view settles at "1", and the test waits for that text
            // rather than reading it at once.
            idleUntil(() -> "1".contentEquals(((TextView) activity.findViewById(R.id.hostClientCount)).getText()));
        }
    }

    @Test
    public void hostSettingsStoredAndSent() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            ControlActivity activity = becomeHost(receiver).get();
            activity.findViewById(R.id.hostSplits).performClick();
            receiver.awaitReceived("\"mode\":\"split\"", 10);
            activity.findViewById(R.id.top_toobar_menu_icon).performClick();
            idleUntil(() -> activity.findViewById(R.id.mirror_switch) != null);
            Switch mirror = activity.findViewById(R.id.mirror_switch);
            Switch window = activity.findViewById(R.id.connection_window_switch);
            Switch sync = activity.findViewById(R.id.synchronize_switch);
            // The mirror switch must still be checked and enabled after the split layout was sent
            // just before.
            assertTrue("a layout change keeps mirror confirm", mirror.isChecked() && mirror.isEnabled());
            mirror.performClick();
            receiver.awaitReceived("\"mirrorConfirm\":false", 10);
            window.performClick();
            receiver.awaitReceived("\"connectionWindow\":true", 10);
            // The expected value is taken before the click, since the switch may start either way.
            boolean synchronize = !sync.isChecked();
            sync.performClick();
            receiver.awaitReceived("{\"type\":\"synchronize\",\"cmd\":\"status\",\"action\":" + synchronize, 10);
            receiver.await(line -> line.startsWith("> ") && line.contains("synchronize"), 10);
            // The switch reaches the new value only after that exchange, so the test waits for it
            // instead of asserting at once.
            idleUntil(() -> sync.isChecked() == synchronize);
            assertTrue(!mirror.isChecked() && window.isChecked());
            activity.findViewById(R.id.abandon_button).performClick();
            receiver.awaitReceived("\"action\":\"abandon\"", 10);
            assertTrue(activity.isFinishing());
            assertFalse(AppConfig.getInstance().isHost());
        }
    }

    @Test
    public void hostAnswersCastRequests() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            ActivityController<ControlActivity> control = becomeHost(receiver);
            String request = "send {\"type\":\"castRequest\",\"cmd\":\"request\",\"url\":\"http://10.77.0.2:8090/icon/a.png\",\"ip\":\"10.77.0.11\",\"name\":\"Laptop\",\"category\":\"image\"}";
            receiver.command(request);
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            clickInDialog(R.id.action_ok);
            receiver.awaitReceived("\"action\":\"approve\"", 10);
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            // While the control screen is in front, the request is answered in a dialog and no
            // notification is posted.
            assertEquals("answered in the dialog", 0, shadowOf(notifications).size());
            // Once the screen is stopped, the same request becomes a notification, which the test
            // waits for.
            control.pause().stop();
            receiver.command(request);
            idleUntil(() -> shadowOf(notifications).size() == 1);
            // Opening the home screen shows the pending request as a dialog again; cancelling it
            // sends a deny.
            Robolectric.buildActivity(HomeActivity.class).setup();
            clickInDialog(R.id.action_cancel);
            receiver.awaitReceived("\"action\":\"deny\"", 10);
        }
    }
}
