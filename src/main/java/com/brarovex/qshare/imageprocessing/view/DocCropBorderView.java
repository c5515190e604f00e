/*
 * Keeps four corner points in view coordinates. onSizeChanged resets them, touch events drag one
 * at a time, and onDraw joins them in order and marks each with a handle. isBorderValid checks
 * their shape, and getCropBorder turns them into image coordinates by taking off the inset.
 */
package com.brarovex.qshare.imageprocessing.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarovex.qshare.R;

/**
 * Crop border drawn over the image, with four corners the user drags. DocScannerView makes this
 * view doc_crop_border_padding larger than the image, so the corners are inset by half of it and
 * a handle at the image edge is not clipped.
 */
public class DocCropBorderView extends View {

    /**
     * Kept in the order top-left, top-right, bottom-right, bottom-left, as set in onSizeChanged;
     * drawing and the convexity check both walk this order.
     */
    private final PointF[] corners = {new PointF(), new PointF(), new PointF(), new PointF()};
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Example: a 40 px padding gives an inset of 20 px and a handle radius of 12 px.
     */
    private final float inset;
    private final float handleRadius;
    /**
     * -1 while no corner is being dragged.
     */
    private int draggedCorner = -1;

    public DocCropBorderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inset = context.getResources().getDimensionPixelSize(R.dimen.doc_crop_border_padding) / 2f;
        handleRadius = inset * 0.6f;
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4f);
        handlePaint.setColor(Color.WHITE);
    }

    /**
     * A new size puts the corners back on the image's corners.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        corners[0].set(inset, inset);
        // Example: a 400 x 300 view with inset 20 puts the corners at (20,20), (380,20), (380,280)
        // and (20,280). Any earlier drag is lost.
        corners[1].set(w - inset, inset);
        corners[2].set(w - inset, h - inset);
        corners[3].set(inset, h - inset);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < corners.length; i++) {
            PointF from = corners[i];
            // The modulo wraps the last corner back to the first, closing the shape.
            PointF to = corners[(i + 1) % corners.length];
            canvas.drawLine(from.x, from.y, to.x, to.y, linePaint);
        }
        for (PointF corner : corners) {
            canvas.drawCircle(corner.x, corner.y, handleRadius, handlePaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedCorner = nearestCorner(event.getX(), event.getY());
                // A touch that misses every handle returns false, so the view does not take the
                // gesture.
                return draggedCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (draggedCorner < 0) return false;
                // Corners stay on the image.
                float x = Math.max(inset, Math.min(event.getX(), getWidth() - inset));
                float y = Math.max(inset, Math.min(event.getY(), getHeight() - inset));
                corners[draggedCorner].set(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedCorner = -1;
                return true;
        }
        return false;
    }

    /**
     * Index of the corner within twice the handle radius of the touch, or -1.
     */
    private int nearestCorner(float x, float y) {
        int nearest = -1;
        // Starts at twice the radius, so only touches within that reach count; <= gives a tie to
        // the later corner. With radius 12, a touch 24 px away still picks a corner.
        float best = handleRadius * 2;
        for (int i = 0; i < corners.length; i++) {
            float distance = (float) Math.hypot(corners[i].x - x, corners[i].y - y);
            if (distance <= best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * The border can be cropped when it is convex: the turn at every corner goes the same way and
     * no corner lies on the line of its neighbours.
     */
    public boolean isBorderValid() {
        int sign = 0;
        for (int i = 0; i < corners.length; i++) {
            PointF a = corners[i];
            PointF b = corners[(i + 1) % corners.length];
            PointF c = corners[(i + 2) % corners.length];
            // Cross product of the edges a to b and b to c, giving the turn at b. For the starting
            // corners, a=(20,20), b=(380,20) and c=(380,280) give 360 times 260, which is 93600, a
            // positive turn.
            float cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
            // Only exactly zero fails, so a nearly straight corner still passes.
            if (cross == 0) return false;
            int turn = cross > 0 ? 1 : -1;
            if (sign != 0 && turn != sign) return false;
            sign = turn;
        }
        return true;
    }

    /**
     * Copies of the four corners in image coordinates, clockwise from the top-left.
     */
    public PointF[] getCropBorder() {
        PointF[] border = new PointF[corners.length];
        for (int i = 0; i < corners.length; i++) {
            // Subtracting the inset maps the starting top-left (20,20) to (0,0).
            border[i] = new PointF(corners[i].x - inset, corners[i].y - inset);
        }
        return border;
    }
}
