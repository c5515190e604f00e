/*
 * Turns GestureDetector callbacks into numeric codes for a GestureCallback. In remote mode only
 * horizontal flings are reported, 1 for rightward and 0 for leftward. Otherwise down reports 3 and
 * single tap up reports 4, both with the touch coordinates, and long press reports 2 with zeros.
 */
package app.cast;

import android.view.GestureDetector;
import android.view.MotionEvent;

import logging.Logger;

// Define the custom Gesture listener
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private GestureCallback callback;
    private boolean remoteMode;

    public GestureListener(boolean remoteMode, GestureCallback callback) {
        this.remoteMode = remoteMode;
        this.callback = callback;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (!remoteMode) {
            callback.onGesture(3, e.getX(), e.getY());
        }
        // Returns true in both modes, so the down counts as consumed and a later fling can still
        // be detected.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (!remoteMode) {
            Logger.d("onLongPress");
            callback.onGesture(2, 0, 0);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (remoteMode) {
            float diffX = e2.getX() - e1.getX();
            // Only the sign of the horizontal distance counts; a purely vertical fling reports
            // nothing but is still consumed.
            if (diffX > 0) {
                Logger.d("onFling: Right");
                callback.onGesture(1, 0, 0);
            } else if (diffX < 0) {
                Logger.d("onFling: Left");
                callback.onGesture(0, 0, 0);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!remoteMode) {
            callback.onGesture(4, e.getX(), e.getY());
        }

        return true;
    }

    public interface GestureCallback {
        void onGesture(int gesture, float x, float y);
    }
}
