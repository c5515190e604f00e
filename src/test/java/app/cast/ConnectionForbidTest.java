/*
 * Feeds receiveConnectionForbid a forbid message for each action 0, 1 and 2. For each one it
 * checks that the latest dialog's message text equals the string expected for that action.
 */
package app.cast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.brarovex.qshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The receiver's refusals: full, denied, do-not-disturb. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionForbidTest {
    @Test
    public void eachRefusalShowsItsReason() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The array index is the action number sent, so this order fixes the mapping: 0 full, 1
        // denied, 2 do not disturb.
        int[] reasons = {R.string.message_connection_full, R.string.message_connection_denied, R.string.message_do_not_disturb};
        for (int action = 0; action < reasons.length; action++) {
            CastMessages.receiveConnectionForbid(activity, "{\"type\":\"connection\",\"cmd\":\"forbid\",\"action\":" + action + "}");
            // Running the main looper's queued tasks lets the dialog appear before it is looked
            // up.
            shadowOf(Looper.getMainLooper()).idle();
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alert_message);
            assertEquals(activity.getString(reasons[action]), message.getText().toString());
        }
    }
}
