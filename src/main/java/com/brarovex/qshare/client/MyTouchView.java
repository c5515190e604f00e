package com.brarovex.qshare.client;

import app.cast.CastMessages;
import app.cast.ConnectionManager;

import app.media.AnnotationToolbar;
import app.media.BrushStroke;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brarovex.qshare.R;

import logging.Logger;

/**
 * A view that handles touch and annotation input when connected with the host.
 * It maps view coordinates to the host's source coordinate system.
 */
public class MyTouchView extends View {
    /**
     * Read once when the view is built, so host info must be available before inflation. A later
     * change of host resolution is not picked up by this view.
     */
    private final int sourceWidth = ConnectionManager.getInstance().getHostInfo().getScreenWidth();
    private final int sourceHeight = ConnectionManager.getInstance().getHostInfo().getScreenHeight();
    private final double sourceScale = ConnectionManager.getInstance().getHostInfo().getStrokeWidth();

    private Canvas canvas;
    private Bitmap bitmap;
    private BrushStroke drawer;
    private ImageView tipImage;
    private View tipView;

    private AnnotationToolbar.TouchCallback touchCallback;
    private CountDownTimer hideTimer;
    private String mode;
    private boolean annotationEnable = false;
    private boolean fadeActive = false;
    private boolean touchEnable = false;
    private boolean touching = false;
    // What is the state of the tutorial?
    //   false:        It has not been shown yet
    //   null or true: Do not display it.
    private Boolean tutorialShown = Boolean.FALSE;

    // Scaling and offset parameters
    private double scale = 1.0;
    private int offsetX;
    private int offsetY;
    private int contentWidth;
    private int contentHeight;
    private long lastMoveTime = 0;
    private float strokeWidth;
    private int strokeColor;

    public MyTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateLayout() {
        // Call only once the view has a nonzero size; Bitmap.createBitmap rejects a zero width or
        // height.
        int width = getWidth();
        int height = getHeight();
        // Letterbox the source into the view. Example: view 1920x1000, source 1920x1080. 1.92 >
        // 1.78, so the height fits. scale = 1000/1080 ≈ 0.926, contentWidth = 1778, offsetX = 71.
        if ((double) width / height > (double) sourceWidth / sourceHeight) {
            // adjust height
            contentHeight = height;
            scale = (double) contentHeight / sourceHeight;
            contentWidth = (int) Math.round(sourceWidth * scale);
            offsetX = (width - contentWidth) / 2;
            offsetY = 0;
        } else {
            // adjust width
            contentWidth = width;
            scale = (double) contentWidth / sourceWidth;
            contentHeight = (int) Math.round(sourceHeight * scale);
            offsetX = 0;
            offsetY = (height - contentHeight) / 2;
        }
        // The bitmap spans the whole view, so strokes are drawn in view coordinates. Every rebuild
        // replaces the bitmap and drops the strokes drawn so far.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // contentHeight/sourceHeight is the scale, so the host's stroke width is converted to view
        // pixels.
        strokeWidth = (float) sourceScale * contentHeight / sourceHeight;

    }

    private void hideTip() {
        // setTipViews must be called before the first enabled touch.
        if(tipView.getVisibility()==VISIBLE) {
            tipImage.setImageResource(R.drawable.bg_annotation_none);
            tipView.setVisibility(GONE);
        }
    }

    private void refreshState() {
        if (isInputEnabled()) {
            updateLayout();
        } else {
            // With both inputs off the bitmap is recycled, and onDraw then draws nothing. A
            // pending clear would draw on it, so it is cancelled.
            if (hideTimer != null) {
                hideTimer.cancel();
            }
            recycleBitmap();
        }
    }

    private boolean isInputEnabled(){
        return annotationEnable || touchEnable;
    }

    private void handleDown(int sx, int sy, int px, int py) {
        CastMessages.sendTouch("down", mode, sx, sy);
        // setMode must be called before touches arrive.
        if (mode.equals("annotation")) {
            drawer = new BrushStroke(strokeColor, strokeWidth);
            drawer.startStroke(canvas, px, py);
            // A new stroke during the fade cancels the pending clear, so it does not erase the
            // stroke being drawn.
            if(fadeActive){
                hideTimer.cancel();
            }
        }
        // Reset so the first touch move after a down is sent without throttling.
        lastMoveTime = 0;
    }

    private void handleMove(int sx, int sy, int px, int py){
        // Annotation moves are sent unthrottled so the host receives the full stroke path.
        if (mode.equals("annotation")) {
            drawer.extendSmooth(canvas, px, py);
            CastMessages.sendTouch("move", mode, sx, sy);
        }else if(mode.equals("touch")){
            if (lastMoveTime == 0){ // Send the first move event
                lastMoveTime = System.currentTimeMillis();
                CastMessages.sendTouch("move", mode, sx, sy);
                return;
            }

            // Send touch move events at most every 10 milliseconds
            long tmNow = System.currentTimeMillis();
            // Moves within 10 ms of the last one sent are dropped. The final position still
            // reaches the host with the up event.
            if ((tmNow - lastMoveTime) > 10) {
                lastMoveTime = tmNow;
                CastMessages.sendTouch("move", mode, sx, sy);
            }
        }
    }

    private void handleUp(int sx, int sy, int px, int py){
        // Send the up event to the Server
        CastMessages.sendTouch("up", mode, sx, sy);

        // Add the last point to the stroke, unless input was disabled mid-gesture and the bitmap
        // is recycled
        if (mode.equals("annotation") && isInputEnabled()) {
            // Adds the final point exactly as received, without smoothing.
            drawer.extendRaw(canvas, px, py);
            startHideTimer();
        }
    }

    private void recycleBitmap(){
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void startHideTimer(){
        // About two seconds after the last stroke ends, the whole canvas is cleared.
        hideTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { fadeActive = true;}

            @Override
            public void onFinish() {
                fadeActive = false;
                clear();
            }
        }.start();
    }

    public void setTipViews(ImageView tipImage, View tipView){
        this.tipImage= tipImage;
        this.tipView = tipView;
    }

    public void clear() {
        // CLEAR mode makes every pixel transparent. Requires the canvas that updateLayout creates.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        invalidate(); // Trigger onDraw to show the empty canvas
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, null); // Draw the cached strokes
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Map touch coordinates to the source coordinate system
        float vx = event.getX();  // View x
        float vy = event.getY();  // View y
        // Example, with scale 0.926 and offsetX 71: view x 1000 maps to (1000 - 71) / 0.926 ≈
        // 1003. Points outside the content give values outside the source; these are filtered
        // below.
        int sx = (int) Math.round((vx - offsetX) / scale);  // Source x
        int sy = (int) Math.round((vy - offsetY) / scale);  // Source y
        int px = Math.round(vx);  // Preview x
        int py = Math.round(vy);  // Preview y

        // Fires the callback only on the first touch; setTutorial(false) re-arms it.
        if (Boolean.FALSE.equals(tutorialShown)) {
            tutorialShown = null;
            if (touchCallback != null){
                touchCallback.onTouchStateChanged(false);
            }
        }
        else{
            Logger.d("Tutorial has already been shown.");
        }

        // If input is disabled, do not pass the touch events to the Host
        if (!isInputEnabled()){
            Logger.d("touch view disable");
            // Ends an open gesture so the host is not left holding a pressed pointer. Returning
            // false lets the event pass to other views.
            if (touching){
                touching = false;
                handleUp(sx, sy, px, py);
            }
            return false;
        }

        // hide annotation tip after any touch

        hideTip();

        // Are we touching outside our content area? Stop any touch that may have been happening.
        if (vx - offsetX < 0 || vx - offsetX > contentWidth || vy - offsetY < 0 || vy - offsetY > contentHeight){
            if (touching){
                touching = false;
                handleUp(sx, sy, px, py);
            }
            return true;  // Outside the valid area - handle event
        }

        // Handle the touch event according to the type
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                handleDown(sx, sy, px, py);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching){
                    handleMove(sx, sy, px, py);
                }else{
                    // Don't pass the move event unless we know a DOWN event happened first.
                    // If not, we will send a DOWN first.
                    touching = true;
                    // The host must always see a down before any move.
                    handleDown(sx, sy, px, py);
                }
                break;

            case MotionEvent.ACTION_UP:
            // A cancel ends the gesture on the host exactly like an up.
            case MotionEvent.ACTION_CANCEL:
            {
                if (touching){
                    touching = false;
                    handleUp(sx, sy, px, py);
                }
                break;
            }
        }

        invalidate(); // Redraw the dynamic drawings
        return true;
    }

    /**
     * Enabling either input rebuilds the bitmap, which discards existing strokes.
     */
    public void setAnnotationEnable(boolean enable) {
        annotationEnable = enable;
        refreshState();
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public void setTouchCallback(AnnotationToolbar.TouchCallback callback) {
        this.touchCallback = callback;
    }

    public void setTouchEnable(boolean enable) {
        touchEnable = enable;
        refreshState();
    }

    public void setTutorial(boolean tutorialShown) {
        // The assignment is inside the log call. Passing false re-arms the one-time callback in
        // onTouchEvent.
        Logger.d("touchView setTutorial= %s", this.tutorialShown = tutorialShown);
    }

}
