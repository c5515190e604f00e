/*
 * Runs SearchActivity against ReceiverStandIn instances: listing and filtering, password and
 * pairing-code connects, refused and failed connects, SocketClient callback handling, and
 * reconnecting after a lost heartbeat. Its static helpers are package or public, so other tests
 * can use them. openSearch keeps the search controller in the static screen so that closeSearch
 * can tear down whichever screen is open. Every wait goes through waitFor, which advances the main
 * looper in 50 ms steps, because results arrive as posted messages. closeSearch unregisters from
 * the bus, destroys the screen and resets the SocketClient singleton, so a connection does not
 * carry over into the next test.
 */
package com.brarovex.qshare.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.Session;
import com.brarovex.qshare.client.media.MediaActivity;
import com.brarovex.qshare.client.media.MediaRows;
import com.brarovex.qshare.httpserver.HttpService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import app.cast.EventMessage;
import app.common.PrefsStore;
import app.model.ItemListAdapter;
import app.model.NetworkItem;
import app.cast.SocketClient;
import stubs.ReceiverStandIn;

/** Jobs of the search screen against the receiver stand-in: find, filter, connect, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class FindAndConnectTest {
    /**
     * The screen a test works on. givesUpReconnectingAfterNinetySeconds still reads strings from
     * it after its receiver has closed.
     */
    private SearchActivity activity;
    /**
     * Static because the static openSearch sets it. reconnectsAfterHeartbeatLoss replaces it with
     * a rebuilt screen, and closeSearch destroys whichever one it holds and clears it.
     */
    private static ActivityController<SearchActivity> screen;

    /** The search screen of a returning user, its discovery aimed at the stand-in's link. */
    static SearchActivity openSearch() throws ReflectiveOperationException {
        return openSearch(false);
    }

    static SearchActivity openSearch(boolean firstRun) throws ReflectiveOperationException {
        // The bus is reset before the screen is built, so the screen registers on the fresh one.
        resetEventBus();
        // A static flag that survives between tests in one process, cleared before each screen is
        // built.
        MyApplication.isKilled = false;
        RuntimeEnvironment.getApplication().getSharedPreferences("qshare_prefs", 0).edit()
                .putBoolean("show_search_tutorial", firstRun).putString("services_url", "http://127.0.0.1:9")
                .putString("broadcast_address", ReceiverStandIn.BROADCAST_ADDRESS).commit();
        screen = Robolectric.buildActivity(SearchActivity.class).setup();
        return screen.get();
    }

    /**
     * A bus kept from an earlier test may hold a main-thread poster whose message that test's
     * looper dropped, and would deliver no more events on the main thread: the next use makes a new one.
     */
    public static void resetEventBus() throws ReflectiveOperationException {
        // Clearing the static default instance makes the next EventBus.getDefault build a new bus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so one that already holds costs no waiting. Each failed
        // round idles the looper clock 50 ms and sleeps 50 ms of real time so background threads
        // can progress. With 10 seconds, that is at most about 200 rounds before the assertion
        // fails.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The stand-in, once no other test's stand-in holds its ports. */
    static ReceiverStandIn standIn(String... options) throws Exception {
        // ReceiverStandIn reports busy ports as an AssertionError. The loop retries 60 times, 5 s
        // apart (about 5 minutes), then rethrows the last error.
        for (int attempt = 1; ; attempt++) {
            try {
                return new ReceiverStandIn(options);
            } catch (AssertionError busy) {
                if (attempt == 60) {
                    throw busy;
                }
                Thread.sleep(5000);
            }
        }
    }

    /** Waits for a line from the phone while the main looper runs. */
    public static void waitForReceived(ReceiverStandIn receiver, String text) throws InterruptedException {
        // awaitReceived blocks, so it runs on a pool thread while this thread keeps the main
        // looper turning. InterruptedException is rewrapped because a Supplier cannot throw
        // checked exceptions.
        CompletableFuture<String> line = CompletableFuture.supplyAsync(() -> {
            try {
                return receiver.awaitReceived(text, 20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // The 25 s outer limit exceeds the inner 20 s, so the receiver's own timeout surfaces
        // first. join then rethrows any failure from the pool thread.
        waitFor(text, 25, line::isDone);
        line.join();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog, or a dismissed one, the text is empty. Tests can therefore compare with
        // equals and never handle null.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.alert_message);
        return message == null ? "" : message.getText().toString();
    }

    /** Leaves the search screen, which stops its discovery, and drops the link. */
    @After
    public void closeSearch() throws InterruptedException {
        // Only connectThenLoseHeartbeat registers this test on the bus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
        // Removes the callback registered under SearchFragment's simple name, then stops reconnect
        // attempts and resets the link.
        SocketClient.getInstance().removeCallback(SearchFragment.class.getSimpleName());
        SocketClient.getInstance().cancelAutoReconnect();
        SocketClient.getInstance().resetConnectionAsync();
        // Gives the asynchronous reset time to run before the next test connects.
        Thread.sleep(300);
    }

    @Test
    public void findsFiltersAndRefreshes() throws Exception {
        try (ReceiverStandIn receiver = standIn("--name", "Room 4")) {
            activity = openSearch();
            RecyclerView list = activity.findViewById(R.id.host_lv);
            // A listed row shows the receiver's name followed by its pairing code in parentheses.
            String row = "Room 4 (" + receiver.pairingCode() + ")";
            waitFor("the receiver listed", 10, () -> list.getChildCount() == 1);
            assertEquals(row, ((TextView) list.getChildAt(0).findViewById(R.id.tv_host_name)).getText().toString());

            EditText search = activity.findViewById(R.id.search_et);
            // "kitchen" matches nothing. "room" matches "Room 4" despite the lower case.
            search.setText("kitchen");
            waitFor("the filter", 2, () -> list.getChildCount() == 0);
            search.setText("room");
            waitFor("the filter", 2, () -> list.getChildCount() == 1);

            activity.findViewById(R.id.search_btn).performClick();
            // The search button empties the list immediately. A new "< udp" line and a relisting
            // then show that discovery ran again.
            assertEquals(0, list.getAdapter().getItemCount());
            receiver.await(line -> line.startsWith("< udp"), 10);
            waitFor("the receiver listed again", 10, () -> list.getChildCount() == 1);
        }
    }

    /** The rows the search list takes from discovery: favourites (stored by group key, here two alike) first, each part by name. */
    @Test
    public void listsFavouritesFirst() {
        // Both favourites share group key "k", so any discovered item with that key counts as a
        // favourite.
        RuntimeEnvironment.getApplication().getSharedPreferences("qshare_prefs", 0).edit()
                .putString("favorite_hosts", "[{\"title\":\"Saved\",\"detail\":\"10.0.0.9\",\"groupKey\":\"k\",\"note\":\"Saved\"},"
                        + "{\"title\":\"Saved 2\",\"detail\":\"10.0.0.8\",\"groupKey\":\"k\",\"note\":\"Saved 2\"}]").commit();
        ArrayList<NetworkItem> favourites = PrefsStore.getFavoriteHosts(RuntimeEnvironment.getApplication());
        ItemListAdapter adapter = new ItemListAdapter(RuntimeEnvironment.getApplication(), item -> { }, true);
        adapter.clearDevices();
        // "c" is added twice but kept once. "B" carries key "k" and goes first, then "a" and "c"
        // follow by name, giving B, a, c.
        adapter.addOrUpdate(new NetworkItem("c", "10.0.0.3", "x", "c"), favourites);
        adapter.addOrUpdate(new NetworkItem("B", "10.0.0.2", "k", "B"), favourites);
        adapter.addOrUpdate(new NetworkItem("a", "10.0.0.1", "y", "a"), favourites);
        adapter.addOrUpdate(new NetworkItem("c", "10.0.0.3", "x", "c"), favourites);
        assertEquals(List.of("B", "a", "c"), adapter.devices.stream().map(NetworkItem::getTitle).collect(Collectors.toList()));
    }

    @Test
    public void connectsByTapWithPassword() throws Exception {
        try (ReceiverStandIn receiver = standIn("--password", "1234")) {
            activity = openSearch();
            RecyclerView list = activity.findViewById(R.id.host_lv);
            waitFor("the receiver listed", 10, () -> list.getChildCount() == 1);
            list.getChildAt(0).performClick();
            // The password dialog is recognised by its first digit box.
            waitFor("the password dialog", 10, () -> ShadowDialog.getLatestDialog().findViewById(R.id.number1) != null);
            Dialog password = ShadowDialog.getLatestDialog();
            // a line without a type, and one that is no object, leave the link working
            receiver.command("send {\"cmd\":\"x\"}");
            receiver.command("send [1]");
            // The wrong code reaches the receiver and makes the dialog show its error text. The
            // right one then leads on to the home screen.
            type(password, "0000");
            receiver.awaitReceived("\"password\":\"0000\"", 10);
            waitFor("the wrong password refused", 10, () -> password.findViewById(R.id.errorText).getVisibility() == View.VISIBLE);
            type(password, "1234");
            // awaitReceived returns the matched line, so the next password line must be the one
            // that carries 1234.
            assertTrue(receiver.awaitReceived("\"password\"", 10).contains("1234"));
            waitFor("the home screen", 10, () -> nextStarted(HomeActivity.class) != null);
        }
    }

    @Test
    public void connectsByPairingCodeAndIsRefused() throws Exception {
        try (ReceiverStandIn receiver = standIn("--refuse", "full")) {
            activity = openSearch();
            EditText code = activity.findViewById(R.id.pairing_code_et);
            // Dropping the first character leaves a code the screen rejects without any dialog.
            code.setText(receiver.pairingCode().substring(1));
            code.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("", dialogText());
            code.setText(receiver.pairingCode().toLowerCase());
            code.onEditorAction(EditorInfo.IME_ACTION_DONE);
            waitFor("the refusal", 10, () -> dialogText().equals(activity.getString(R.string.message_connection_full)));

            // Focusing the field lists recent codes. It shows one entry, written as the receiver
            // gives it, not as typed.
            code.requestFocus();
            RecyclerView recent = activity.findViewById(R.id.suggestion_list);
            waitFor("the recent codes", 2, () -> recent.getChildCount() == 1);
            assertEquals(receiver.pairingCode(), ((TextView) recent.getChildAt(0).findViewById(R.id.item_text)).getText().toString());
        }
    }

    @Test
    public void reportsAFailedConnect() throws Exception {
        activity = openSearch();
        EditText code = activity.findViewById(R.id.pairing_code_et);
        code.setText("I0706433F"); // 127.0.0.1, where no receiver listens
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the failure", 15, () -> dialogText().equals(activity.getString(R.string.message_connect_failed)));
    }

    /** A listener that leaves as a line comes in: the listener after it still gets that line and the next. */
    @Test
    public void listenerLeavingOnALineKeepsTheLinkReading() throws Exception {
        try (ReceiverStandIn receiver = standIn()) {
            Session.connect(receiver.address());
            List<String> lines = new CopyOnWriteArrayList<>();
            // "leaving" removes itself from inside its own onMessage, while the link is delivering
            // that line.
            SocketClient.getInstance().addCallback("leaving", listener(line -> SocketClient.getInstance().removeCallback("leaving")));
            SocketClient.getInstance().addCallback("staying", listener(lines::add));
            receiver.command("send {\"type\":\"one\"}");
            receiver.command("send {\"type\":\"two\"}");
            // Both lines must reach "staying", proving the removal did not stop delivery or skip a
            // callback.
            waitFor("both lines", 10, () -> lines.toString().contains("\"one\"") && lines.toString().contains("\"two\""));
            SocketClient.getInstance().removeCallback("staying");
        }
    }

    private static SocketClient.ConnectionCallback listener(Consumer<String> onLine) {
        return new SocketClient.ConnectionCallback() {
            public boolean onMessage(String message) {
                onLine.accept(message);
                return false;
            }

            public void onConnect() { }

            public void onReconnectGiveUp() { }

            public void onDisconnect() { }

            public void onReset() { }
        };
    }

    /**
     * Names of bus events, filled only while this test is registered. connectThenLoseHeartbeat
     * waits here for "no_heartbeat".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(EventMessage event) {
        events.add(event.getName());
    }

    /** The next start of the given screen, the other starts before it passed over; null if none. */
    private static Intent nextStarted(Class<?> screen) {
        // Each call takes intents off the recorded queue and drops those for other screens. A
        // later call therefore sees only starts that came after the one returned.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    private ActivityController<HomeActivity> home;
    private ActivityController<MediaActivity> media;
    private ServiceController<HttpService> http;

    /**
     * Connects by tapping the listed receiver and, if asked, opens the media screen from the home
     * screen that this starts; then the receiver stops answering the heartbeat.
     */
    private void connectThenLoseHeartbeat(ReceiverStandIn receiver, boolean onMediaScreen) throws Exception {
        activity = openSearch();
        EventBus.getDefault().register(this);
        RecyclerView list = activity.findViewById(R.id.host_lv);
        waitFor("the receiver listed", 10, () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // clientInfo reaching the receiver marks the connect as done.
        waitForReceived(receiver, "\"type\":\"clientInfo\"");
        if (onMediaScreen) {
            // A one-slot array so the lambda can store the intent it finds.
            Intent[] started = new Intent[1];
            waitFor("the home screen", 10, () -> (started[0] = nextStarted(HomeActivity.class)) != null);
            // The search screen is paused and stopped, as it would be once the home screen covers
            // it.
            screen.pause().stop();
            home = Robolectric.buildActivity(HomeActivity.class, started[0]).setup();
            home.get().findViewById(R.id.btn_media_share).performClick();
            home.pause().stop();
            // MediaRows.setUp returns the HTTP service controller, destroyed later in
            // reconnectsAfterHeartbeatLoss.
            http = MediaRows.setUp();
            media = Robolectric.buildActivity(MediaActivity.class, nextStarted(MediaActivity.class)).setup();
        }
        // After "mute", the heartbeat goes unanswered until the client posts "no_heartbeat",
        // within 20 s.
        receiver.command("mute");
        waitFor("no heartbeat", 20, () -> events.contains("no_heartbeat"));
    }

    /**
     * The loss on the media screen, the home screen below it: only the screen in front returns to
     * search, once, and the search screen's reconnect opens the home screen again.
     */
    @Test
    public void reconnectsAfterHeartbeatLoss() throws Exception {
        try (ReceiverStandIn receiver = standIn()) {
            connectThenLoseHeartbeat(receiver, true);
            // Lets the loss handling finish on other threads, then runs what it posted to the main
            // looper.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            Intent search = nextStarted(SearchActivity.class);
            assertNotNull(search);
            // The start queue has already been consumed, so a second search start would show up
            // here.
            assertNull("the search screen started once", nextStarted(SearchActivity.class));
            // FLAG_ACTIVITY_CLEAR_TOP closes the screens above the search screen, which opens anew
            media.pause().stop().destroy();
            http.destroy();
            home.destroy();
            screen.destroy();
            // The rebuilt screen goes into the static field, so closeSearch destroys it.
            screen = Robolectric.buildActivity(SearchActivity.class, search).setup();
            // Once the receiver answers again, the rebuilt screen's reconnect sends clientInfo and
            // opens the home screen.
            receiver.command("unmute");
            waitForReceived(receiver, "\"type\":\"clientInfo\"");
            waitFor("the home screen", 10, () -> nextStarted(HomeActivity.class) != null);
        }
    }

    /** SocketClient times its 90 s of attempts with System.currentTimeMillis, read here from the test's clock. */
    @Test
    @Config(instrumentedPackages = "app.cast")
    public void givesUpReconnectingAfterNinetySeconds() throws Exception {
        // The receiver closes when this block ends, before the clock moves, so no reconnect
        // attempt can succeed.
        try (ReceiverStandIn receiver = standIn()) {
            connectThenLoseHeartbeat(receiver, false);
        }
        // Advances the looper clock past the 90 s window. With app.cast instrumented, the
        // SocketClient measures that window on this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        waitFor("the countdown dialog", 15, () -> dialogText().equals(activity.getString(R.string.message_quit_confirm)));
    }

    private static void type(Dialog dialog, String digits) throws InterruptedException {
        int[] boxes = {R.id.number1, R.id.number2, R.id.number3, R.id.number4};
        for (int i = 0; i < 4; i++) {
            EditText box = dialog.findViewById(boxes[i]);
            // Each box must have focus before its digit is typed, so the digits follow the
            // dialog's own focus moves from box 1 to box 4.
            waitFor("box " + (i + 1) + " focused", 2, box::isFocused);
            box.setText(digits.substring(i, i + 1));
        }
    }
}
