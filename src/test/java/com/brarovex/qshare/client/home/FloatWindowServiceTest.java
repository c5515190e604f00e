/*
 * Runs FloatWindowService alone, with a host name taken from a parsed hostInfo message. It finds
 * the view the service added to the window manager. It checks that the title shows the host name,
 * that a drag moves the window's layout position by the finger's offset, and that the close button
 * removes the view and stops the service.
 */
package com.brarovex.qshare.client.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.cast.CastMessages;

import com.brarovex.qshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The float window, which no screen starts: it names the host, follows a drag and closes itself. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowServiceTest {
    @Test
    public void namesTheHostFollowsADragAndCloses() {
        // The hostInfo message is parsed before the service starts, so the title has the "Room 4"
        // name to show; the callback is left empty.
        CastMessages.receiveHostInfo("{\"type\":\"hostInfo\",\"protocolVersion\":1,\"androidSdkLevel\":30,\"ifpName\":\"Room 4\"}", () -> { });
        ServiceController<FloatWindowService> controller = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // The float window is taken as the most recently added view in the shadow window manager.
        View window = windows.getViews().get(windows.getViews().size() - 1);
        assertTrue(((TextView) window.findViewById(R.id.float_title)).getText().toString().contains("Room 4"));

        long now = SystemClock.uptimeMillis();
        // The finger goes down at (500, 300) and moves to (560, 280), so the expected x and y are
        // the offsets 560 − 500 = 60 and 280 − 300 = −20.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 300, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 560, 280, 0));
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(60, place.x);
        assertEquals(-20, place.y);

        window.findViewById(R.id.btn_close).performClick();
        // Close must both remove the view and call stopSelf, since nothing else stops this
        // service.
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
