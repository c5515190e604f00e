/*
 * Paints a shared list of annotation shapes: setShapeData swaps the list in and asks for a redraw,
 * and onDraw strokes each shape's path with that shape's own paint.
 */
package com.brarovex.qshare.client.home.host;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the shapes of the list it is handed, in list order. The list is shared, not copied, so a
 * change to it shows after the next invalidate().
 */
public class ShapeDataDrawView extends View {
    /**
     * Starts empty, so a draw before setShapeData paints nothing.
     */
    private List<AnnotationView.AnnotationShape> shapes = new ArrayList<>();

    public ShapeDataDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeData(List<AnnotationView.AnnotationShape> shapes) {
        this.shapes = shapes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Later shapes paint over earlier ones.
        for (AnnotationView.AnnotationShape shape : shapes) {
            canvas.drawPath(shape.path, shape.paint);
        }
    }
}
