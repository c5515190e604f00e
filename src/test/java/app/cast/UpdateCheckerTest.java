/*
 * Starts a ServicesStandIn before each test with the app's regionKey and a latest version of 2.0.0
 * with code 200000000, and closes it afterwards. Each test launches SearchActivity with
 * UpdateChecker enabled and waits on the services log for the expected requests. It then polls for
 * dialogs with awaitDialog and clicks their buttons. The manual test changes the services' answer
 * with command between checks and ends by pointing services_url at an unreachable port.
 */
package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.search.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ServicesStandIn;

/**
 * The update check against the stand-in servers: the country lookup, then the update list, then
 * the dialog and its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServicesStandIn services;

    @Before
    public void startServices() throws Exception {
        services = new ServicesStandIn(app, "--region-key", MyApplication.regionKey, "--latest", "2.0.0:200000000");
    }

    @After
    public void stopServices() {
        services.close();
    }

    /** The next dialog shown after the given one, waiting at most 10 s. */
    static AlertDialog awaitDialog(AlertDialog before) throws InterruptedException {
        // 200 tries with a 50 ms sleep each make up the 10 s limit; the main looper is idled on
        // every try so posted dialog work runs.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing against before skips the dialog already seen, because getLatestAlertDialog
            // keeps returning it until a newer one appears.
            if (dialog != null && dialog != before && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    static String text(AlertDialog dialog, int id) {
        // Throws when the dialog has no view with that id, since the cast result is dereferenced
        // at once.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private SearchActivity start() {
        // Set before the activity is built so that the check runs during its startup.
        UpdateChecker.getInstance().enabled = true;
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    @Test
    public void automaticCheckOffersTheNewVersionUntilAlwaysSkipped() throws Exception {
        start();
        // The awaits follow the call order: first the country lookup with the region key, then the
        // update list for this package.
        services.await("< GET /json/?key=" + MyApplication.regionKey, 10);
        services.await("< GET /tvservice_api/api/response.php?packageName=com.brarovex.qshare.client&", 10);
        AlertDialog offer = awaitDialog(null);
        assertTrue(text(offer, R.id.dialogContent).contains("v2.0.0"));
        // The checkbox is ticked before cancelling, and the second launch relies on that to
        // suppress the offer.
        offer.findViewById(R.id.dialogCheckbox).performClick();
        offer.findViewById(R.id.cancelBtn).performClick();
        assertFalse(offer.isShowing());

        start();
        services.await("\"versionName\":\"2.0.0\"", 10);
        // The second launch still fetches a list containing 2.0.0; the pause and idle give any
        // dialog time to show, and the latest dialog must still be the first offer.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertSame("a skipped version is not offered again", offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** From the settings menu: a new version (update opens the store), no update, an empty answer, an unreachable server. */
    @Test
    public void manualCheckShowsNewVersionNoUpdateAndErrorDialogs() throws Exception {
        SearchActivity activity = start();
        // The startup offer is dismissed first so that each manual check can be told apart from
        // the previous dialog.
        AlertDialog dialog = awaitDialog(null);
        dialog.findViewById(R.id.cancelBtn).performClick();

        activity.findViewById(R.id.settings_btn).performClick();
        activity.findViewById(R.id.check_update_item_tv).performClick();
        dialog = awaitDialog(dialog);
        assertTrue(text(dialog, R.id.dialogContent).contains("v2.0.0"));
        dialog.findViewById(R.id.saveBtn).performClick();
        // Update on a newer version must start an activity whose data is the market link for this
        // package.
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // A lower latest version, 1.9.6, makes the same menu item show the no-update text.
        services.command("latest 1.9.6:109060000");
        activity.findViewById(R.id.check_update_item_tv).performClick();
        dialog = awaitDialog(dialog);
        assertEquals(app.getString(R.string.ota_info), text(dialog, R.id.dialogContent));
        dialog.findViewById(R.id.saveBtn).performClick();

        services.command("fail empty");
        activity.findViewById(R.id.check_update_item_tv).performClick();
        dialog = awaitDialog(dialog);
        assertEquals(app.getString(R.string.ota_WarningMsg), text(dialog, R.id.dialogContent));
        dialog.findViewById(R.id.saveBtn).performClick();

        // Port 1 on localhost should refuse the connection and give the check-failed text; commit
        // writes before the click runs.
        app.getSharedPreferences("qshare_prefs", Context.MODE_PRIVATE).edit().putString("services_url", "http://127.0.0.1:1").commit();
        activity.findViewById(R.id.check_update_item_tv).performClick();
        dialog = awaitDialog(dialog);
        assertEquals(app.getString(R.string.ota_checkFail), text(dialog, R.id.dialogContent));
    }
}
