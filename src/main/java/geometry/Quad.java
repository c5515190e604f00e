package geometry;

import android.graphics.PointF;

/**
 * Four corners of a document outline, clockwise from the top-left one.
 */
public class Quad {
    private final PointF topLeft;
    private final PointF topRight;
    private final PointF bottomRight;
    private final PointF bottomLeft;

    public Quad(PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }

    /**
     * The corners as x,y pairs in the same clockwise order, the form Matrix.setPolyToPoly takes.
     */
    public float[] getPoints() {
        return new float[]{
                topLeft.x, topLeft.y,
                topRight.x, topRight.y,
                bottomRight.x, bottomRight.y,
                bottomLeft.x, bottomLeft.y
        };
    }
}
