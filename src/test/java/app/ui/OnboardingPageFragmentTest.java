/*
 * Shows each of the four onboarding pages in a Robolectric activity, clicks its next button and
 * records what lands on the default EventBus. EventBus delivers on the posting thread by default,
 * so all names are in the list once the clicks return.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cast.EventMessage;

import com.brarovex.qshare.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnboardingPageFragmentTest {

    public static class Events {
        final List<String> names = new ArrayList<>();

        @Subscribe
        public void on(EventMessage m) {
            names.add(m.getName());
        }
    }

    @Test
    public void everyPagesButtonPostsSkipTutorial() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Events events = new Events();
        // The default bus is shared across the process; unregistering in finally keeps this
        // subscriber from catching later events even if a page fails to show.
        EventBus.getDefault().register(events);
        try {
            for (int page = 1; page <= 4; page++) {
                Fragment f = OnboardingPageFragment.newInstance(page);
                // commitNow runs the transaction at once, so requireView finds the page's views on
                // the next line.
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, f).commitNow();
                View button = f.requireView().findViewById(R.id.btn_next);
                button.performClick();
            }
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertEquals(4, events.names.size());
        for (String name : events.names) assertEquals("skip_tutorial", name);
    }
}
