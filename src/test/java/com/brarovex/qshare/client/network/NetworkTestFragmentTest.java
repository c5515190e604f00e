package com.brarovex.qshare.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.R;
import com.brarovex.qshare.client.home.Session;
import com.brarovex.qshare.client.search.SearchActivity;
import com.brarovex.qshare.httpserver.HttpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkTestFragmentTest {
    /**
     * From the search screen's menu: the address field takes only an IP address, the discovered
     * receiver fills it, and the test runs against it: handshake, ping, throughput, ports (the url
     * test through the phone's HTTP server), grouped with pass or fail; run again, then stop. The
     * receiver names a Wi-Fi Direct peer, which this phone without Wi-Fi Direct can't look for.
     */
    @Test
    public void networkTestRunsAgainstReceiver() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--name", "Hall", "--mira-identifier", "peer")) {
            Application app = RuntimeEnvironment.getApplication();
            // Granted before the screen is built, so it finds both permissions already held.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
            // commit writes synchronously, so the values are stored before setup creates the
            // screen. With the tutorial flag off, no tutorial covers the menu.
            app.getSharedPreferences("qshare_prefs", 0).edit().putString("broadcast_address", ReceiverStandIn.BROADCAST_ADDRESS)
                    .putBoolean("show_search_tutorial", false).commit();
            ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
            SearchActivity activity = search.get();
            activity.findViewById(R.id.settings_btn).performClick();
            activity.findViewById(R.id.network_detect_item_tv).performClick();
            // Runs the work the clicks posted, so the network test views exist before they are
            // looked up.
            ShadowLooper.idleMainLooper();

            EditText input = activity.findViewById(R.id.input_ip_address);
            View connect = activity.findViewById(R.id.button_connect);
            // Three octets are not an IP address, so connect stays disabled.
            input.setText("10.77.0");
            assertFalse(connect.isEnabled());
            RecyclerView found = activity.findViewById(R.id.recycler_view_ip_address);
            Session.idleUntil(() -> found.getChildCount() > 0, 20);
            found.getChildAt(0).performClick();
            ShadowLooper.idleMainLooper();
            // Tapping the discovered row copies the receiver's address into the field, which makes
            // it a valid address and enables connect.
            assertEquals(receiver.address(), input.getText().toString());
            assertTrue(connect.isEnabled());
            connect.performClick();
            ShadowLooper.idleMainLooper();

            // The intent the connect click passed to startService. Creating a service from it
            // brings up the phone's HTTP server, which the url port test reaches.
            Intent httpIntent = shadowOf(app).getNextStartedService();
            ServiceController<HttpService> http = Robolectric.buildService(HttpService.class, httpIntent).create();
            // The finally block destroys the service and the screen even when an assertion fails
            // partway through.
            try {
                View start = activity.findViewById(R.id.start_button);
                assertEquals("(Hall)", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
                // The start button reappears only when the whole chain has finished, which can
                // take up to the 120 limit given here.
                Session.idleUntil(() -> start.getVisibility() == View.VISIBLE, 120);
                assertEquals("Port test 100%", ((TextView) activity.findViewById(R.id.progress_text)).getText().toString());
                List<String> rows = rows(activity.findViewById(R.id.rv_result));
                String all = String.join("\n", rows);
                // Every message is the full joined list, so a failure shows all rows.
                assertTrue(all, all.contains("Packet loss|0%|pass"));
                assertTrue(all, all.matches("(?s).*Network speed\\|\\d+ Mbps\\|pass.*"));
                // Rows sit under their group: Basic (8888, the url test on 8080, 20002), then
                // Casting, Miracast (the Wi-Fi Direct row fails: no peer here), Google Cast.
                int basic = rows.indexOf("[Basic communication port]|null|-");
                // indexOf returns -1 for a missing header, so basic > 0 together with the ordering
                // also proves all four headers are present.
                int cast = rows.indexOf("[Casting & Synchronize back]|null|-");
                int miracast = rows.indexOf("[Miracast]|null|-");
                int google = rows.indexOf("[Google Cast]|null|-");
                assertTrue(all, basic > 0 && basic < cast && cast < miracast && miracast < google);
                // Counts the rows strictly between two headers. For example, Basic at 5 and
                // Casting at 9 gives 9 - 5 - 1 = 3.
                assertEquals(all, 3, cast - basic - 1);
                assertTrue(all, rows.subList(basic, cast).contains("TCP 8080 HTTP Proxy|Pass|pass"));
                assertTrue(all, rows.subList(basic, cast).contains("UDP 20002 Device search port|Pass|pass"));
                // 103 rows under Casting and 23 under Miracast, counted the same way.
                assertEquals(all, 103, miracast - cast - 1);
                assertEquals(all, 23, google - miracast - 1);
                assertTrue(all, rows.subList(miracast, google).contains("P2P 0 Miracast P2P|Fail|fail"));
                // The P2P row checked above is the only failing row in the whole list.
                assertEquals(all, 1, rows.stream().filter(row -> row.endsWith("|fail")).count());
                // After the Google Cast header, exactly two rows start with "TCP 800".
                assertEquals(all, 2, rows.subList(google, rows.size()).stream().filter(row -> row.startsWith("TCP 800")).count());

                // Run again: the handshake restarts the chain with a fresh list; stop leaves.
                start.performClick();
                // The restarted chain begins with a fresh list, which reaches five items within
                // the 10 limit.
                RecyclerView result = activity.findViewById(R.id.rv_result);
                Session.idleUntil(() -> result.getAdapter().getItemCount() == 5, 10);
                activity.findViewById(R.id.close_button).performClick();
                ShadowLooper.idleMainLooper();
                // Close returns to the address entry view.
                assertTrue(activity.findViewById(R.id.input_ip_address).isShown());
            } finally {
                http.destroy();
                search.pause().stop().destroy();
            }
        }
    }

    /** Each row as "title|subtitle|pass or fail by its colour", "-" for headers. */
    private static List<String> rows(RecyclerView view) {
        // An unchecked cast so that createViewHolder and bindViewHolder accept a plain ViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) view.getAdapter();
        // The adapter marks failed rows with a dark_orange title. Any other colour counts as pass.
        int orange = view.getContext().getColor(R.color.dark_orange);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates and binds a fresh holder for every position instead of reading laid-out
            // children, so rows scrolled off screen are included too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Result rows become "title|subtitle|mark". Group headers become "title|null|-", the
            // form the caller's indexOf looks for. Other kinds become an empty string, so list
            // positions still match adapter positions.
            if (holder instanceof ResultAdapter.DualTextHolder) {
                TextView title = ((ResultAdapter.DualTextHolder) holder).title;
                String mark = title.getCurrentTextColor() == orange ? "fail" : "pass";
                rows.add(title.getText() + "|" + ((ResultAdapter.DualTextHolder) holder).subtitle.getText() + "|" + mark);
            } else if (holder instanceof ResultAdapter.SecondaryHolder) {
                rows.add(((ResultAdapter.SecondaryHolder) holder).title.getText() + "|null|-");
            } else if (holder instanceof ResultAdapter.PrimaryHolder) {
                rows.add(((ResultAdapter.PrimaryHolder) holder).title.getText() + "|-");
            } else {
                rows.add("");
            }
        }
        return rows;
    }
}
