// Stand-in for RootEncoder's (pedroSG94) OpenGlView, which no reachable registry serves. It is a
// plain SurfaceView here: the preview surface that app.rtsp.RtspStreamer draws on. No GL.
package com.pedro.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class OpenGlView extends SurfaceView {

    public OpenGlView(Context context) {
        super(context);
    }

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
