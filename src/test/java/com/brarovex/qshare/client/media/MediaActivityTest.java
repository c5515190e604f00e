/*
 * Robolectric tests of the media screen, backed by MediaRows. setUp gives each test an empty
 * MediaStore and a bound HttpService. tearDown closes the screen, destroys the service and resets
 * the shared socket connection. Helpers build the flows step by step: addTwo writes two real
 * files, and pickFirst opens the album and tab and taps the first item. shareAll connects, selects
 * all and shares, then returns the player's intent once the receiver has fetched a thumbnail.
 */
package com.brarovex.qshare.client.media;

import app.common.ShareUtils;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.R;
import com.brarovex.qshare.httpserver.HttpService;

import app.cast.SocketClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.Session;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
    /**
     * Created in setUp and destroyed last in tearDown.
     */
    private ServiceController<HttpService> http;
    /**
     * Set by whichever helper or test opens the media screen; tearDown closes it only when it is
     * non-null, so a test that destroys the screen itself must set this to null.
     */
    private ActivityController<MediaActivity> screen;

    @Before
    public void setUp() {
        http = MediaRows.setUp();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        http.destroy();
        // The connection belongs to a singleton, so it is reset here; otherwise the next test
        // would start already connected.
        SocketClient.getInstance().resetConnectionAsync();
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Every wait in this class shares one 15-second limit.
        Session.idleUntil(condition, 15);
    }

    /** Two files of the given type in one album, as MediaStore rows with real bytes. */
    static void addTwo(String table, String extension, String mime) throws Exception {
        // Maps the extension to the mime type, so lookups by file extension resolve in the test.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(extension, mime);
        // Ids 21 and 22; each file holds 1000 + id zero bytes, 1021 and 1022, so the two files
        // differ in size.
        for (int id = 21; id <= 22; id++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), id + "." + extension);
            Files.write(file.toPath(), new byte[1000 + id]);
            Uri uri = MediaRows.add(table, id, file, "Camera", mime);
            // Registers a 64x36 frame for each URI, so the metadata retriever can produce a
            // thumbnail for either file.
            ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), uri, -1, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        }
    }

    /** Opens the media screen, the album and the tab, and picks the first item. */
    ActivityController<MediaActivity> pickFirst(int tab) throws Exception {
        // Kept in the field, so tearDown closes this screen.
        screen = Robolectric.buildActivity(MediaActivity.class).setup();
        MediaActivity activity = screen.get();
        // Albums load asynchronously; the list is polled until it exists and has at least one row.
        idleUntil(() -> list(activity, R.id.album_recycler_view) != null && list(activity, R.id.album_recycler_view).getChildCount() > 0);
        list(activity, R.id.album_recycler_view).getChildAt(0).performClick();
        idleUntil(() -> list(activity, R.id.recycler_view) != null);
        activity.findViewById(tab).performClick();
        idleUntil(() -> list(activity, R.id.recycler_view).getChildCount() > 0);
        list(activity, R.id.recycler_view).getChildAt(0).performClick();
        return screen;
    }

    /** All of the album's items of the tab picked, shared and approved: the player's intent. */
    Intent shareAll(ReceiverStandIn receiver, int tab) throws Exception {
        Session.connect(receiver.address());
        pickFirst(tab);
        // The toolbar action button selects all, as selectAllAndNone counts; the share button then
        // sends the selection.
        screen.get().findViewById(R.id.top_toobar_action_button).performClick();
        screen.get().findViewById(R.id.media_share_button).performClick();
        // stopMedia has to arrive before the thumbnail fetch. The pattern asks for item 21 as an
        // image or a video, status 200 and a size starting with a non-zero digit.
        receiver.awaitReceived("\"type\":\"stopMedia\"", 10);
        receiver.await(line -> line.matches("fetched /thumbnail-(image|video)/21 200 [1-9].*"), 10);
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the one-element array keeps
        // the intent the lambda polled.
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ShowMediaActivity.class.getName(), next[0].getComponent().getClassName());
        // Paused and stopped but not destroyed; tearDown destroys it, unless the caller destroys
        // it and sets screen to null.
        screen.pause().stop();
        return next[0];
    }

    static RecyclerView list(MediaActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Albums of the listed types only, then the album's photo and video tabs, a refresh, and back. */
    @Test
    public void browse() throws Exception {
        // The gif and the avi are expected to be left out. Camera then counts 3 (a.jpg, b.PNG and
        // v.mp4), and Movies, which holds only the avi, shows no album. The upper-case PNG
        // extension still counts.
        MediaRows.add("images", 11, new File("/sdcard/DCIM/a.jpg"), "Camera", "image/jpeg");
        MediaRows.add("images", 12, new File("/sdcard/DCIM/b.PNG"), "Camera", "image/png");
        MediaRows.add("images", 13, new File("/sdcard/DCIM/c.gif"), "Camera", "image/gif");
        MediaRows.add("video", 21, new File("/sdcard/DCIM/v.mp4"), "Camera", "video/mp4");
        MediaRows.add("video", 22, new File("/sdcard/Movies/w.avi"), "Movies", "video/avi");
        screen = Robolectric.buildActivity(MediaActivity.class).setup();
        MediaActivity activity = screen.get();
        idleUntil(() -> list(activity, R.id.album_recycler_view) != null && list(activity, R.id.album_recycler_view).getChildCount() > 0);
        RecyclerView albums = list(activity, R.id.album_recycler_view);
        assertEquals(1, albums.getAdapter().getItemCount());
        assertEquals("Camera", ((TextView) albums.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("3", ((TextView) albums.getChildAt(0).findViewById(R.id.count)).getText().toString());

        albums.getChildAt(0).performClick();
        // The photo tab shows first, with 2 rows: the jpg and the PNG.
        idleUntil(() -> list(activity, R.id.recycler_view) != null && list(activity, R.id.recycler_view).getChildCount() == 2);
        activity.findViewById(R.id.video_tab).performClick();
        idleUntil(() -> list(activity, R.id.recycler_view).getChildCount() == 1);
        // Video rows show a duration; every row carries 5000 ms from MediaRows.add.
        assertEquals(View.VISIBLE, list(activity, R.id.recycler_view).getChildAt(0).findViewById(R.id.duration).getVisibility());

        activity.findViewById(R.id.photo_tab).performClick();
        // A row added after the list has loaded shows only after onRefresh on the fragment tagged
        // media_type_file, which takes the photo tab from 2 rows to 3.
        MediaRows.add("images", 14, new File("/sdcard/DCIM/d.jpeg"), "Camera", "image/jpeg");
        ((MediaFragment) activity.getSupportFragmentManager().findFragmentByTag("media_type_file")).onRefresh();
        idleUntil(() -> list(activity, R.id.recycler_view).getChildCount() == 3);

        // Back leaves the album, and the toolbar title returns to the media screen's own title.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.media_text), ((TextView) activity.findViewById(R.id.lt_toobar_title_text)).getText().toString());
    }

    /** The photos picked are shared with a thumbnail; the receiver approves and the player opens. */
    @Test
    public void share() throws Exception {
        addTwo("images", "jpg", "image/jpeg");
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            // The test passes when shareAll returns; its assertions make up the whole check.
            shareAll(receiver, R.id.photo_tab);
        }
    }

    /** After the link is made again, the home screen's media share asks for the stored selection again. */
    @Test
    public void resendsStoredSelectionAfterReconnect() throws Exception {
        addTwo("images", "jpg", "image/jpeg");
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            shareAll(receiver, R.id.photo_tab);
            // Destroyed and set to null, so tearDown does not close this screen a second time.
            screen.destroy();
            screen = null;
            // The connection is reset and made again through the home screen; the selection stored
            // by the first share has to survive this.
            SocketClient.getInstance().resetConnectionAsync();
            ActivityController<HomeActivity> home = Session.connectAndOpenHome(receiver.address());
            home.get().findViewById(R.id.btn_media_share).performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MediaActivity.class.getName(), next.getComponent().getClassName());
            // Set up from the button's intent with no picking at all, yet it is expected to send a
            // castRequest and fetch thumbnail 21.
            screen = Robolectric.buildActivity(MediaActivity.class, next).setup();
            receiver.awaitReceived("\"type\":\"castRequest\"", 10);
            receiver.await(line -> line.matches("fetched /thumbnail-image/21 200 [1-9].*"), 10);
            home.pause().stop().destroy();
        }
    }

    /** Select all and select none count the album's photos; marks survive a rebind. */
    @Test
    public void selectAllAndNone() throws Exception {
        addTwo("images", "jpg", "image/jpeg");
        pickFirst(R.id.photo_tab);
        MediaActivity activity = screen.get();
        TextView count = activity.findViewById(R.id.media_share_text);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_selected_layout).getVisibility());
        activity.findViewById(R.id.top_toobar_action_button).performClick();
        // After select all, the count text includes 2, the two photos from addTwo.
        assertTrue(count.getText().toString().contains("2"));
        // one item unmarked, then the grid rebinds: each item keeps its own mark
        RecyclerView grid = list(activity, R.id.recycler_view);
        grid.getChildAt(0).performClick();
        // Forces a rebind. Measuring and laying out at 1080x1600 makes the grid bind its children
        // again, so the marks below are read from the rebound views.
        grid.getAdapter().notifyDataSetChanged();
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1600);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.selection_mark).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.selection_mark).getVisibility());
        activity.findViewById(R.id.top_toobar_secondary_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.media_selected_layout).getVisibility());
    }

    /** Each answer to the castRequest does what the code says; none of them opens the player. */
    @Test
    public void castAnswers() throws Exception {
        addTwo("images", "jpg", "image/jpeg");
        try (ReceiverStandIn receiver = new ReceiverStandIn("--cast-answer", "none")) {
            Session.connect(receiver.address());
            pickFirst(R.id.photo_tab);
            screen.get().findViewById(R.id.media_share_button).performClick();
            receiver.awaitReceived("\"type\":\"castRequest\"", 10);
            // After each answer, the test waits for the latest dialog's showing state: deny and
            // forbid leave a dialog showing, while cancel and close leave none showing.
            answer(receiver, "\"deny\"", true);
            answer(receiver, "\"cancel\"", false);
            answer(receiver, "\"forbid\",\"forbidType\":\"all\"", true);
            assertEquals(screen.get().getString(R.string.message_cast_forbid_all),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString());
            answer(receiver, "\"close\"", false);
            // None of the four answers started the player activity.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    private void answer(ReceiverStandIn receiver, String action, boolean dialog) throws Exception {
        receiver.command("send {\"type\":\"castRequest\",\"cmd\":\"response\",\"action\":" + action + "}");
        // Polls until the newest dialog exists and its showing state equals the expected flag.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() == dialog);
    }

    /** Content shared in: an image as it is, then one document zipped into the app's folder. */
    @Test
    public void castsSharedIn() throws Exception {
        addTwo("images", "jpg", "image/jpeg");
        // The name has two dots; the thumbnail path and the zip in the app's folder both expect
        // them as underscores, report_v2_pdf.zip.
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.v2.pdf");
        Files.write(pdf.toPath(), new byte[300]);
        Uri doc = MediaRows.add("file", 31, pdf, "Download", "application/pdf");
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            Session.connect(receiver.address());
            Intent intent = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), MediaActivity.class);
            // An image comes in by its MediaStore URI under the imageUri extra; id 22 is addTwo's
            // second file, and its thumbnail is fetched as thumbnail-image-share index 0.
            intent.putParcelableArrayListExtra("imageUri", new ArrayList<>(List.of(Uri.parse("content://media/external/images/media/22"))));
            screen = Robolectric.buildActivity(MediaActivity.class, intent).setup();
            receiver.await(line -> line.matches("fetched /thumbnail-image-share/0 200 [1-9].*"), 10);
            idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
            // The first screen is only paused, so the second one can be built; the first is
            // stopped and destroyed at the end.
            ActivityController<MediaActivity> first = screen.pause();

            intent = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), MediaActivity.class);
            intent.putParcelableArrayListExtra("docUri", new ArrayList<>(List.of(doc)));
            screen = Robolectric.buildActivity(MediaActivity.class, intent).setup();
            receiver.await(line -> line.matches("fetched /thumbnail-doc/report_v2_pdf.zip 200 [1-9].*"), 10);
            // The zip has to exist in the app's external files folder with a non-zero length;
            // length() is 0 for a missing file.
            assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(ShareUtils.getAppFolderName()), "report_v2_pdf.zip").length() > 0);
            first.stop().destroy();
        }
    }
}
