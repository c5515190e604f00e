/*
 * Lays a DocCropBorderView out at mdpi and drives its corners with synthetic touch events,
 * checking the corner positions in image coordinates and whether the four corners still make a
 * valid border.
 */
package com.brarovex.qshare.imageprocessing.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class DocCropBorderViewTest {

    /**
     * Down time and event time are the same and meta state 0; the event is recycled after dispatch
     * because obtain takes it from a pool.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void draggingCornersMovesTheCropBorderAndATwistedBorderIsInvalid() {
        DocCropBorderView v = new DocCropBorderView(RuntimeEnvironment.getApplication(), null);
        // 40 dp padding at mdpi: corners inset by 20 px, the image is 200x100.
        v.layout(0, 0, 240, 140);
        // Corners are read in image coordinates; index 2 is the bottom-right corner, at the
        // image's full size 200 by 100.
        PointF[] b = v.getCropBorder();
        assertEquals(200f, b[2].x, 0f);
        assertEquals(100f, b[2].y, 0f);
        assertTrue(v.isBorderValid());

        // Drag the top-left corner in by (30, 10); a drag past the edge is held on the image.
        touch(v, MotionEvent.ACTION_DOWN, 22, 21);
        // The touch moves from (22, 21) to (50, 30); minus the 20 px inset that puts the corner at
        // (30, 10) on the image.
        touch(v, MotionEvent.ACTION_MOVE, 50, 30);
        touch(v, MotionEvent.ACTION_UP, 50, 30);
        b = v.getCropBorder();
        assertEquals(30f, b[0].x, 0f);
        assertEquals(10f, b[0].y, 0f);
        assertTrue(v.isBorderValid());

        touch(v, MotionEvent.ACTION_DOWN, 220, 120);
        // No ACTION_UP follows, so the border is checked mid-drag; (500, -50) is (480, -70) on the
        // image and is held at (200, 0).
        touch(v, MotionEvent.ACTION_MOVE, 500, -50);
        assertEquals(200f, v.getCropBorder()[2].x, 0f);
        assertEquals(0f, v.getCropBorder()[2].y, 0f);
        // The bottom-right corner now lies on the line of the top edge's end: not convex.
        assertFalse(v.isBorderValid());
    }
}
