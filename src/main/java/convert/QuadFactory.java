package convert;

import android.graphics.PointF;

import geometry.Quad;

/**
 * Turns the four corners of a crop border, in any order, into a Quad.
 */
public class QuadFactory {

    private QuadFactory() {
    }

    /**
     * The top-left corner has the smallest x + y and the bottom-right the largest; the top-right
     * has the largest x - y and the bottom-left the smallest.
     */
    public static Quad toQuad(PointF[] border) {
        PointF topLeft = border[0];
        PointF topRight = border[0];
        PointF bottomRight = border[0];
        PointF bottomLeft = border[0];
        for (PointF point : border) {
            if (point.x + point.y < topLeft.x + topLeft.y) topLeft = point;
            if (point.x + point.y > bottomRight.x + bottomRight.y) bottomRight = point;
            if (point.x - point.y > topRight.x - topRight.y) topRight = point;
            if (point.x - point.y < bottomLeft.x - bottomLeft.y) bottomLeft = point;
        }
        return new Quad(topLeft, topRight, bottomRight, bottomLeft);
    }
}
