/*
 * Drives the app's launcher start in Robolectric. The first test walks through the three terms
 * pages, checks that the stored terms versions match the asset versions, and checks that a second
 * launch goes straight to the search screen. The second test sets the static
 * MyApplication.isKilled flag before creating SearchActivity. It expects that screen to finish and
 * restart MainActivity in a fresh task.
 */
package com.brarovex.qshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.brarovex.qshare.client.search.SearchActivity;
import com.brarovex.qshare.client.terms.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import onboarding.TermsUtils;
import onboarding.TermsVersions;

/** Starting the app from the launcher, and its restart after the process was killed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * One Application instance is shared by the helper and the assertions, so preferences written
     * in launch() are the ones read back by TermsUtils.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Launches MainActivity the way the launcher would and returns the intent it started next,
     * which is the terms page on a first run and the search screen after the terms are accepted.
     */
    private Intent launch() {
        // commit() rather than apply() makes the services_url write synchronous, so MainActivity
        // reads it on its very first access.
        app.getSharedPreferences("qshare_prefs", 0).edit().putString("services_url", "http://127.0.0.1:9").commit();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Robolectric records started activities instead of running them, so the caller gets the
        // intent to inspect or to build by hand.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstRunAcceptsEachTermsPageThenOpensSearch() {
        Intent terms = launch();
        assertEquals("FIRST_LAUNCH_EULA", terms.getStringExtra("type"));
        Activity page = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        // One pass per terms page: EULA, service terms and privacy, matching the three version
        // pairs asserted below.
        for (int step = 0; step < 3; step++) {
            ((CheckBox) page.findViewById(R.id.check_box)).setChecked(true);
            page.findViewById(R.id.text_agree).performClick();
            // Idling the main looper runs whatever the agree click posted, so the next page is in
            // place before the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TermsVersions versions = TermsUtils.getVersions(app);
        assertEquals(versions.assetEulaVersion(), versions.recentEulaVersion());
        assertEquals(versions.assetServiceTermsVersion(), versions.recentServiceTermsVersion());
        assertEquals(versions.assetPrivacyVersion(), versions.recentPrivacyVersion());
        assertTrue(TermsUtils.isPrivacyAccepted(app));

        // Accepted versions are now stored, so the same launch skips the terms and opens search
        // directly.
        assertEquals(SearchActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void recreatedActivityAfterKillRestartsAtMain() {
        MyApplication.isKilled = true;
        Activity search = Robolectric.buildActivity(SearchActivity.class).create().get();
        Intent restart = shadowOf(app).getNextStartedActivity();
        // Started intents without a component are skipped until the explicit restart of
        // MainActivity is found.
        while (restart.getComponent() == null) {
            restart = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Both flags are required, so the restart also clears the back stack left from the killed
        // process.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(search.isFinishing());
    }
}
