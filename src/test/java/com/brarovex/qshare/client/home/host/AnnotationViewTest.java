/*
 * Checks AnnotationView's drawing order under Robolectric's legacy graphics, where the canvas
 * shadow records each path and its paint instead of drawing pixels. add reaches into a private
 * shape list by its field name and appends a square shape of one colour. The test then reads the
 * recorded paints back by draw index to see which layer was drawn last.
 */
package com.brarovex.qshare.client.home.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Legacy mode is required: the cast to ShadowLegacyCanvas below only holds in that mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AnnotationViewTest {

    @SuppressWarnings("unchecked")
    private static void add(AnnotationView view, String layer, int color) throws Exception {
        // Looked up by name at run time, so a renamed list fails here with NoSuchFieldException.
        Field f = AnnotationView.class.getDeclaredField(layer);
        f.setAccessible(true);
        AnnotationView.AnnotationShape shape = new AnnotationView.AnnotationShape();
        // Both shapes use the same square from (10,10) to (50,50), so only their colours tell them
        // apart in the draw history.
        shape.path.addRect(10, 10, 50, 50, android.graphics.Path.Direction.CW);
        shape.paint.setColor(color);
        ((List<AnnotationView.AnnotationShape>) f.get(view)).add(shape);
    }

    /** Shapes added to either layer are drawn once each, the first layer's on top. */
    @Test
    public void bothLayersAreDrawnWithTheFirstOnTop() throws Exception {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        AnnotationView view = new AnnotationView(RuntimeEnvironment.getApplication(), null);
        parent.addView(view);
        add(view, "firstShapes", Color.BLUE);
        add(view, "secondShapes", Color.RED);
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // Measured and laid out at exactly 100x100, so the view has a size before it is drawn.
        parent.layout(0, 0, 100, 100);

        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        parent.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        // Index 0 was drawn first, so red from secondShapes lies under blue from firstShapes,
        // which puts the first layer on top.
        assertEquals(2, drawn.getPathPaintHistoryCount());
        assertEquals(Color.RED, drawn.getDrawnPathPaint(0).getColor());
        assertEquals(Color.BLUE, drawn.getDrawnPathPaint(1).getColor());
    }
}
