/*
 * Inflates a layout holding two ShapeDataDrawView children and gives each one of two lists of path
 * and paint pairs owned here. This view's own onDraw also strokes both lists, the second list
 * before the first, so shapes in the first list are painted over those in the second.
 */
package com.brarovex.qshare.client.home.host;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.brarovex.qshare.R;

import java.util.ArrayList;
import java.util.List;

public class AnnotationView extends FrameLayout {
    /**
     * The capacities 30 and 10 are only initial sizes, and either list can grow past them.
     */
    private final List<AnnotationShape> secondShapes = new ArrayList<>(30);
    private final List<AnnotationShape> firstShapes = new ArrayList<>(10);
    private ShapeDataDrawView firstView;
    private ShapeDataDrawView secondView;


    /**
     * One stroke: the path geometry together with the paint used to draw it.
     */
    public static class AnnotationShape {
        Path path = new Path();
        Paint paint = new Paint();
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.room_annotation, this);
        firstView = findViewById(R.id.annotationView1);
        secondView = findViewById(R.id.annotationView2);

        firstView.setShapeData(firstShapes);
        secondView.setShapeData(secondShapes);
    }

    @Override
    protected void onDraw( Canvas canvas) {
        super.onDraw(canvas);
        // Drawing order matters here: anything drawn later covers earlier shapes where they
        // overlap.
        for (AnnotationShape shapeDatum : secondShapes) {
            canvas.drawPath(shapeDatum.path, shapeDatum.paint);
        }
        for (AnnotationShape shapeDatum : firstShapes) {
            canvas.drawPath(shapeDatum.path, shapeDatum.paint);
        }
    }


}
