/*
 * Builds one freehand stroke as an Android Path and redraws it onto a supplied Canvas after every
 * input point. startStroke resets the path and moves to the first point. extendSmooth and
 * extendRaw then append quadratic segments whose control point is the previous touch and whose end
 * is the midpoint toward the new touch, so consecutive segments join smoothly. lastX and lastY
 * carry the previous touch between calls, which is why startStroke must come first, and each call
 * also appends the raw point to a list.
 */
package app.media;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

public class BrushStroke {
    private final Path path;
    private final ArrayList<PointF> points;
    private Paint paint;
    private float lastX;
    private float lastY;

    public BrushStroke(int color, float width) {
        this.path = new Path();
        this.points = new ArrayList<>();
        this.initPaint(color, width);
    }

    /**
     * Draws the whole path, not just the newest segment, so every call repaints all earlier
     * segments too.
     */
    private void drawStroke(Canvas canvas) {
        canvas.drawPath(this.path, this.paint);
    }

    private void initPaint(int color, float width) {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(width);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
    }

    // Snaps the fractional part of the value to 0, 0.5 or 1.
    private float quantize(float val) {
        int intPart = (int) val;
        double fracPart = val - intPart;
        float roundedFrac;
        // Worked values: 2.4 gives intPart 2 and a fraction of about 0.4, so 2.5; 2.8 gives a
        // fraction of about 0.8, so 3.0.
        if (fracPart <= 0.3) {
            roundedFrac = 0.0F;
        } else if (fracPart < 0.7) {
            roundedFrac = 0.5F;
        } else {
            roundedFrac = 1.0F;
        }
        return intPart + roundedFrac;
    }

    private void addPoint(float x, float y) {
        this.points.add(new PointF(x, y));
    }

    public void extendSmooth(Canvas canvas, float x, float y) {
        float oldX = this.lastX;
        float oldY = this.lastY;
        // Example: previous touch (10, 10) and new touch (20, 30) give the end point (15, 20),
        // with (10, 10) as the control point.
        float midX = (oldX + x) / 2.0F;
        float midY = (oldY + y) / 2.0F;
        this.path.quadTo(
                this.quantize(oldX),
                this.quantize(oldY),
                this.quantize(midX),
                this.quantize(midY)
        );
        // Stores the unquantized touch, so the rounding never builds up from one segment to the
        // next.
        this.lastX = x;
        this.lastY = y;
        this.addPoint(x, y);
        this.drawStroke(canvas);
    }

    public void extendRaw(Canvas canvas, float x, float y) {
        float oldX = this.lastX;
        float oldY = this.lastY;
        this.path.quadTo(oldX, oldY, (x + oldX) / 2.0F, (y + oldY) / 2.0F);
        this.lastX = x;
        this.lastY = y;
        this.addPoint(x, y);
        this.drawStroke(canvas);
    }

    public void startStroke(Canvas canvas, float x, float y) {
        this.path.reset();
        this.path.moveTo(this.quantize(x), this.quantize(y));
        this.lastX = x;
        this.lastY = y;
        this.addPoint(x, y);
        this.drawStroke(canvas);
    }
}
