/*
 * Drives ArrowOverlay's show logic by hand. The private layoutParams, lastTime and showRunnable
 * fields are set or read through reflection, the runnable is run directly, and the main looper is
 * advanced to reach the periodic check. A real sleep then ages the last mark past the five-second
 * window.
 */
package com.brarovex.qshare.client.home.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ArrowOverlayTest {

    /**
     * Opens a private field by name; a renamed field fails the test with NoSuchFieldException.
     */
    private static Field field(String name) throws Exception {
        Field f = ArrowOverlay.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The arrow shows at the place it was given and stays while the last mark is at most five
     * seconds old (by the wall clock); it hides on the next one-second check after that.
     */
    @Test
    public void arrowTakesItsPlaceAndHidesFiveSecondsAfterTheLastMark() throws Exception {
        ArrowOverlay arrow = new ArrowOverlay(RuntimeEnvironment.getApplication(), null);
        arrow.setVisibility(View.GONE);
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(40, 40, Gravity.TOP | Gravity.START);
        place.leftMargin = 120;
        place.topMargin = 300;
        field("layoutParams").set(arrow, place);
        // Four seconds old at the start: still inside five at the first check, while the
        // 1.1-second sleep below is meant to push it past five.
        field("lastTime").set(arrow, System.currentTimeMillis() - 4000);

        ((Runnable) field("showRunnable").get(arrow)).run();
        assertSame(place, arrow.getLayoutParams());
        assertEquals(View.VISIBLE, arrow.getVisibility());
        // Advances the looper by one second, so the one-second check runs while the mark is still
        // fresh.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        // A real sleep, because the mark's age is taken from the wall clock, which idling the
        // looper does not move.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, arrow.getVisibility());
    }
}
