/*
 * Opens the search screen through FindAndConnectTest.openSearch and works its settings menu and
 * first-run mask by clicks and one touch, then checks what was stored, started or shown. Renaming
 * is read back from PrefsStore, the network test from the fragment in container_sub, and the terms
 * items from the started intents and the pages built from them. FindAndConnectTest's closeSearch
 * runs after each test.
 */
package com.brarovex.qshare.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.brarovex.qshare.R;
import com.brarovex.qshare.StartApp;
import com.brarovex.qshare.client.network.IpAddressFragment;
import com.brarovex.qshare.client.terms.TermsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.PrefsStore;
import onboarding.TermsUtils;

/** The search screen's settings menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    @After
    public void closeSearch() throws InterruptedException {
        // closeSearch is an instance method, so a throwaway FindAndConnectTest is made just to
        // call it.
        new FindAndConnectTest().closeSearch();
    }

    @Test
    public void menuRenamesThisDeviceAndOpensTheNetworkTest() throws Exception {
        SearchActivity activity = FindAndConnectTest.openSearch();
        activity.findViewById(R.id.settings_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_menu_layout).getVisibility());
        activity.findViewById(R.id.change_name_item_tv).performClick();
        // The rename item opens a dialog, and the latest dialog is that one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.deviceName)).setText("Desk phone");
        dialog.findViewById(R.id.saveBtn).performClick();
        // Read with a null default, so a match shows the name was stored.
        assertEquals("Desk phone", PrefsStore.getDeviceName(activity, null));

        // The menu is opened again before its next item is tapped.
        activity.findViewById(R.id.settings_btn).performClick();
        activity.findViewById(R.id.network_detect_item_tv).performClick();
        // Runs pending main-looper work so the fragment transaction is done before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_sub) instanceof IpAddressFragment);
    }

    @Test
    public void firstRunTutorialEndsAtTheFirstTouch() throws Exception {
        SearchActivity activity = FindAndConnectTest.openSearch(true);
        View mask = activity.findViewById(R.id.mask_layer);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // A single ACTION_DOWN at (10, 10) is the only touch sent.
        mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, mask.getVisibility());
        // The default passed is true, so false here can only come from a stored value.
        assertFalse(PrefsStore.getShowSearchTutorial(activity, true));
    }

    @Test
    public void menuOpensTermsPagesWithTheStoredChoice() throws Exception {
        SearchActivity activity = FindAndConnectTest.openSearch();
        // A stored refusal, which the privacy page built at the end shows as the decline button's
        // selected background.
        TermsUtils.savePrivacyConsent(activity, false);
        activity.findViewById(R.id.settings_btn).performClick();
        activity.findViewById(R.id.eula_item_tv).performClick();
        Intent eula = shadowOf(activity).getNextStartedActivity();
        assertEquals("EULA", eula.getStringExtra("type"));
        // Agreed again with all pages accepted before, the page goes back to the one search screen.
        StartApp.acceptTerms(activity);
        Activity eulaPage = Robolectric.buildActivity(TermsActivity.class, eula).setup().get();
        eulaPage.findViewById(R.id.text_agree).performClick();
        Intent search = shadowOf(eulaPage).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Exactly these two flags and no others, so the page returns to the existing search screen
        // rather than stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, search.getFlags());
        activity.findViewById(R.id.privacy_policy_item_tv).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals("PRIVACY_POLICY", privacy.getStringExtra("type"));

        Activity page = Robolectric.buildActivity(TermsActivity.class, privacy).setup().get();
        assertEquals(R.drawable.bg_terms_choice_selected,
                shadowOf(page.findViewById(R.id.btn_decline).getBackground()).getCreatedFromResId());
    }
}
