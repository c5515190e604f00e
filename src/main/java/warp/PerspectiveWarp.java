/*
 * Builds a matrix from the four source corners to the destination rectangle's corners. It then
 * draws the whole source through that matrix onto a pooled ARGB_8888 bitmap of dstSize, with
 * filtering.
 */
package warp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Size;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Maps a four-cornered area of a bitmap onto a whole rectangle of the given size.
 */
public class PerspectiveWarp {

    /**
     * points holds the four corners as x,y pairs, clockwise from the top-left one.
     */
    public Bitmap warp(BitmapPool pool, Bitmap source, float[] points, Size dstSize) {
        int width = dstSize.getWidth();
        int height = dstSize.getHeight();
        // Lists the corners in the same clockwise order as points, so points[0..1] maps to (0,0)
        // and points[6..7] maps to (0,height).
        float[] target = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(points, 0, target, 0, 4);

        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
