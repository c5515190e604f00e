/*
 * Frame layout that keeps its construction context, an EGL context supplied through setEglBase,
 * and a Handler bound to the looper of the thread that built it.
 */
package com.brarovex.qshare.client.home.host;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.webrtc.EglBase;

public class ClientMirrorView extends FrameLayout {
    private final Handler handler = new Handler();
    private EglBase eglBase;
    private final Context context;

    public ClientMirrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setEglBase(EglBase eglBase){
        this.eglBase = eglBase;
    }

}
