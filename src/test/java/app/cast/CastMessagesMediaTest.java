/*
 * Connects Session to a ReceiverStandIn and sends a 450-item image playlist with
 * CastMessages.sendMediaList. It then waits for each page message the receiver gets and checks
 * that page's id range and counts. tearDown resets the SocketClient connection so later tests
 * start unconnected.
 */
package app.cast;

import static org.junit.Assert.assertTrue;

import app.common.ShareUtils;

import com.brarovex.qshare.client.home.Session;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class CastMessagesMediaTest {
    @After
    public void tearDown() {
        SocketClient.getInstance().resetConnectionAsync();
    }

    /** A playlist of 450 goes out as pages of 200, 200 and 50, each numbered and counted. */
    @Test
    public void playlistInPagesOf200() throws Exception {
        ArrayList<ShareUtils.MediaItem> items = new ArrayList<>();
        for (int id = 0; id < 450; id++) {
            // Each item's id is its index, which is why page edges show up as /image/199 and
            // /image/200.
            items.add(new ShareUtils.MediaItem(new File(id + ".jpg"), 1, id));
        }
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            Session.connect(receiver.address());
            CastMessages.sendMediaList(items, 0, 0);
            // Each wait matches on the page number, with 10 as the wait limit passed to the
            // receiver; only the first page is asserted to carry totalPartition 3.
            String page = receiver.awaitReceived("\"currentPartition\":1,", 10);
            assertTrue(page.contains("/image/199\"") && page.contains("\"total\":200,\"totalPartition\":3"));
            page = receiver.awaitReceived("\"currentPartition\":2,", 10);
            assertTrue(page.contains("/image/200\"") && page.contains("/image/399\"") && page.contains("\"total\":200,"));
            page = receiver.awaitReceived("\"currentPartition\":3,", 10);
            assertTrue(page.contains("/image/449\"") && page.contains("\"total\":50,"));
        }
    }
}
