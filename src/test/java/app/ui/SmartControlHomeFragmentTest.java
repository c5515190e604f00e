/*
 * Drives the smart remote opened from a host's control panel against ReceiverStandIn and checks
 * the JSON lines the receiver gets. The touch helper feeds the pad one- and two-finger events with
 * rising times. openRemote follows the control panel's button to the SmartControlActivity it
 * starts, and each step then waits for its line before the next action. The second test swaps the
 * microphone for a fixed-length source and checks that the recording reaches the receiver as a
 * file fetched over the phone's HTTP service.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import app.cast.ConnectionManager;

import com.brarovex.qshare.R;
import com.brarovex.qshare.httpserver.HttpService;
import com.brarovex.qshare.client.control.ControlActivity;
import com.brarovex.qshare.client.control.HostControlTest;
import com.brarovex.qshare.client.media.MediaRows;
import com.brarovex.qshare.client.smartcontrol.SmartControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmartControlHomeFragmentTest {

    /**
     * Event time of the last synthetic touch, shared by all calls so that each event comes 20 ms
     * after the one before it.
     */
    static long start;

    /** A touch with one or two fingers at the given x (same y), as the pad gets it. */
    static void touch(View pad, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        start = start == 0 ? SystemClock.uptimeMillis() : start + 20;
        // The down time is 200 ms before the event time; metaState, buttonState, deviceId,
        // edgeFlags, source and flags are 0, and both precisions are 1.
        pad.dispatchTouchEvent(MotionEvent.obtain(start - 20 * 10, start, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The host's control panel, then its remote button. */
    static SmartControlActivity openRemote(ReceiverStandIn receiver) throws Exception {
        ControlActivity control = HostControlTest.becomeHost(receiver).get();
        control.findViewById(R.id.top_toobar_action_button).performClick();
        // The click only records the intent under Robolectric, so the remote activity is built
        // here from that intent.
        Intent intent = shadowOf(control).getNextStartedActivity();
        return Robolectric.buildActivity(SmartControlActivity.class, intent).setup().get();
    }

    @Test
    public void remoteSendsWhatTheHostDoes() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            SmartControlActivity activity = openRemote(receiver);
            receiver.awaitReceived("\"cmd\":\"allApps\",\"action\":\"request\"", 10);
            HostControlTest.idleUntil(() -> ConnectionManager.getInstance().getScale() > 0);
            float scale = ConnectionManager.getInstance().getScale();
            View pad = activity.findViewById(R.id.view_touch_pad);
            touch(pad, MotionEvent.ACTION_DOWN, 100);
            receiver.awaitReceived("\"action\":\"down\"", 10);
            Thread.sleep(150);
            touch(pad, MotionEvent.ACTION_MOVE, 150);
            // Each coordinate is scaled and truncated on its own before the difference is taken;
            // with scale 2 this gives 300 - 200 = 100.
            receiver.awaitReceived("{\"mode\":\"mouse\",\"x\":" + ((int) (150 * scale) - (int) (100 * scale)) + ",\"y\":1,\"action\":\"hover\"", 10);
            // A second finger goes down as pointer index 1, shifted into the action's index bits,
            // while the first finger stays at 150.
            touch(pad, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 550);
            touch(pad, MotionEvent.ACTION_MOVE, 0, 800);
            touch(pad, MotionEvent.ACTION_MOVE, 0, 1200);
            touch(pad, MotionEvent.ACTION_MOVE, 0, 1800);
            // The two-finger moves spread the fingers 800, 1200 and 1800 apart, and 1200 / 800 =
            // 1.5 and 1800 / 800 = 2.25 are the zoom ratios awaited here.
            assertTrue(receiver.awaitReceived("\"ratio\":1.5,", 10).contains("zoom"));
            assertTrue(receiver.awaitReceived("\"ratio\":2.25,", 10).contains("zoom"));
            activity.findViewById(R.id.mode_2).performClick();
            receiver.awaitReceived("{\"type\":\"keyPress\",\"keyCode\":2}", 10);
            SeekBar volume = activity.findViewById(R.id.sb_volume);
            // The listener is called directly with fromUser true, as a user's drag would call it,
            // followed by the end of tracking.
            shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 70, true);
            shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
            receiver.awaitReceived("\"cmd\":\"volume\",\"value\":70", 10);
            receiver.command("send {\"type\":\"audio\",\"cmd\":\"volume\",\"value\":25}");
            HostControlTest.idleUntil(() -> volume.getProgress() == 25);
            activity.findViewById(R.id.btn_video).performClick();
            ShadowLooper.idleMainLooper();
            RecyclerView apps = ShadowDialog.getLatestDialog().findViewById(R.id.photo_list);
            // A RecyclerView creates no view holders until it is measured and laid out, so the
            // dialog's list is given a 600 by 600 box first.
            apps.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            apps.layout(0, 0, 600, 600);
            apps.findViewHolderForAdapterPosition(1).itemView.performClick();
            receiver.awaitReceived("\"action\":\"startApp\",\"appName\":\"Whiteboard\"", 10);
            activity.findViewById(R.id.setting).performClick();
            Dialog input = ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.message_content)).setText("hello");
            ((android.app.AlertDialog) input).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            receiver.awaitReceived("{\"type\":\"textInput\",\"text\":\"hello\"}", 10);
        }
    }

    /** Hold to record: the voice goes out as an audio file that the receiver fetches from the phone. */
    @Test
    @Config(shadows = MediaRows.Scanner.class)
    public void heldVoiceIsFetchedByReceiver() throws Exception {
        ServiceController<HttpService> http = MediaRows.setUp();
        // The microphone: one second of 16 kHz 16-bit samples, then nothing more.
        int[] left = {32000};
        // At 16 kHz and 16 bits, one second is 16000 × 2 = 32000 bytes; the one-element array lets
        // the anonymous source count down what is left, and every read after that returns 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int read = Math.min(size, left[0]);
                left[0] -= read;
                return read;
            }
        });
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            View record = openRemote(receiver).findViewById(R.id.btn_record);
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            Thread.sleep(100);
            record.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
            receiver.awaitReceived("\"type\":\"audioFile\"", 10);
            // 32044 is the 32000 sample bytes plus a 44-byte WAV header, with the line ending in
            // the RIFF tag that such a file begins with.
            receiver.await(line -> line.startsWith("audio fetched 32044 bytes") && line.endsWith("RIFF"), 10);
            assertEquals("the remote keeps the server up", 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        } finally {
            // The HTTP service started by MediaRows.setUp is destroyed even when the receiver or
            // an assertion fails.
            http.destroy();
        }
    }
}
