/*
 * Feeds MainActivity share intents and checks where each one leads. The started helper builds and
 * sets up the activity, runs its pending main-looper work and returns the next activity it
 * started, or null. An accepted photo must reach SearchActivity, with the manifest requesting the
 * storage permissions. Refused content must start nothing and show a dialog.
 */
package com.brarovex.qshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brarovex.qshare.client.search.SearchActivity;

import app.common.PermissionLists;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Content shared in from another app through the system share sheet. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityShareTest {
    private static final Uri PHOTO = Uri.parse("content://media/external/images/media/21");

    private static Intent started(Intent share) {
        Robolectric.buildActivity(MainActivity.class, share).setup();
        // Work the activity posts during setup runs only once the main looper idles, so a start
        // made from that work would be missed without this call.
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A photo goes to the search screen (no receiver linked) under "imageUri". */
    @Test
    public void takesSharedPhoto() throws PackageManager.NameNotFoundException {
        Intent next = started(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, PHOTO));
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, next.getAction());
        // A single EXTRA_STREAM is passed on as a one-element list under imageUri.
        assertEquals(List.of(PHOTO), next.getParcelableArrayListExtra("imageUri"));
        // the photo is read under the storage permissions, which a phone asks for only when declared
        PackageInfo app = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.brarovex.qshare", PackageManager.GET_PERMISSIONS);
        assertTrue(List.of(app.requestedPermissions).containsAll(List.of(PermissionLists.getStoragePermissions())));
    }

    /** Any type with a wildcard, and more than one document, are refused with a dialog. */
    @Test
    public void refusals() {
        // A null result means no activity was started at all.
        assertNull(started(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, PHOTO)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ArrayList<Uri> documents = new ArrayList<>(List.of(Uri.parse("content://d/1"), Uri.parse("content://d/2")));
        // Two documents under ACTION_SEND_MULTIPLE are refused even though the PDF type has no
        // wildcard.
        assertNull(started(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf").putParcelableArrayListExtra(Intent.EXTRA_STREAM, documents)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
