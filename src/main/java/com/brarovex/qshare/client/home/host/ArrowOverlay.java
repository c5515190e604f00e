package com.brarovex.qshare.client.home.host;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import logging.Logger;

public class ArrowOverlay extends ImageView {

    private boolean visible = false;
    private Handler handler = new Handler();
    private FrameLayout.LayoutParams layoutParams;
    private long lastTime = 0;
    private final Runnable showRunnable = new Runnable() {

        @Override
        public void run() {
            // Layout params are applied before the view is made visible.
            setLayoutParams(layoutParams);
            show();
        }};

    // Keeps polling every second while lastTime is within the last 5 seconds, then hides
    private final Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            // Clearing queued copies first keeps a single polling chain when show runs this
            // directly while a post is pending.
            handler.removeCallbacks(this);
            long current = System.currentTimeMillis();
            // If the clock is now behind lastTime, the arrow hides at once.
            if(current>= lastTime && current - lastTime <= 5000){
                handler.postDelayed(this, 1000);
            }else{
                hide();
            }
        }};


    public ArrowOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void hide(){
        if(!visible){
            return;
        }
        Logger.e("hide()");
        setVisibility(View.GONE);
        visible = false;
    }

    /**
     * Only the hidden-to-visible change starts polling; calls while visible do nothing.
     */
    private void show(){
        if(visible){
            return;
        }
        Logger.e("show()");
        setVisibility(View.VISIBLE);
        visible = true;
        hideRunnable.run();
    }

}
