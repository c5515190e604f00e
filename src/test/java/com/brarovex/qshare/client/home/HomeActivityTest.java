package com.brarovex.qshare.client.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.brarovex.qshare.R;
import com.brarovex.qshare.client.search.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /** The home screen shows the receiver; Back sends connection/stop and returns to search. */
    @Test
    public void homeShowsReceiverAndBackLeavesSession() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--name", "Hall")) {
            ShadowSettings.setCanDrawOverlays(true);
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            HomeActivity activity = controller.get();
            ShadowLooper.idleMainLooper();
            TextView title = activity.findViewById(R.id.lt_toobar_title_text);
            assertEquals("Hall", title.getText().toString());

            activity.getOnBackPressedDispatcher().onBackPressed();
            receiver.awaitReceived("\"cmd\":\"stop\"", 10);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
