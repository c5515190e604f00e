/*
 * Foreground service that shows a draggable overlay window above other apps. Each start inflates
 * floating_layout and adds it to the WindowManager as an application overlay of fixed size. Its
 * title holds a message naming the connected host, with the host name highlighted in red. Dragging
 * moves the window by the finger's offset from where the touch began, and either button removes
 * the window and stops the service. The windowManager, layoutParams and view fields are set in
 * onStartCommand and shared with the touch and click handlers, which rely on a start having run
 * first.
 */
package com.brarovex.qshare.client.home;

import app.cast.ConnectionManager;
import app.common.ShareUtils;

import logging.Logger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.brarovex.qshare.R;

public class FloatWindowService extends Service implements View.OnClickListener,
        View.OnTouchListener {

    private static final String TAG = HomeActivity.class.getSimpleName();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View view;

    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;


    @Override
    public void onCreate() {
        super.onCreate();

        String id = "notification_id";
        CharSequence name = "notification_name";
        // The service needs a notification to call startForeground, but this one has no text. The
        // channel id is shared with the other services, and if the channel already exists its
        // importance stays as created, so IMPORTANCE_NONE then has no effect.
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);


        Notification notification = new NotificationCompat.Builder(this, "notification_id")
                .setContentTitle("")
                .setContentText("")
                .build();

        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.e("FloatWindowService.onStartCommand()");
        // A fresh view is inflated and added on every start command, and the view and layoutParams
        // fields then refer to the newest window.
        view = LayoutInflater.from(this).inflate(R.layout.floating_layout, null);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        initFloatView();
        super.onStartCommand(intent, flags, startId);

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.e("FloatWindowService.onDestroy()");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    public void initFloatView() {
        Logger.d("initUI");

        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. NOT_FOCUSABLE
        // together with NOT_TOUCH_MODAL lets key events and touches outside the window reach
        // whatever lies behind it.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT);


        // These fixed pixel sizes replace the WRAP_CONTENT values passed to the constructor above.
        layoutParams.width = 1200;
        layoutParams.height = 770;



        // updateViewLayout in onTouch only works on a view that has been added here, so this call
        // must precede any drag.
        windowManager.addView(view, layoutParams);

        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.setOnTouchListener(this);


        TextView title = view.findViewById(R.id.float_title);

        // The host name is used twice: as the argument of the formatted message and as the
        // substring that highlightText colours.
        String hostName = ConnectionManager.getInstance().getHostInfo().getIfpName();

        String challengeMsg = getString(R.string.float_challenge_msg, hostName);


        title.setText(ShareUtils.highlightText(challengeMsg, getColor(R.color.textRed), hostName));

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.btn_close:
                // The window is removed explicitly before stopSelf, because onDestroy does not
                // remove it.
                windowManager.removeView(view);
                stopSelf();
                break;

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction is compared directly, so secondary-pointer events, which carry an index in
        // their upper bits, match no case and return false.
        switch (event.getAction()) {

            // Stores the window's starting position and the raw touch point. Each MOVE is measured
            // against these values, not against the previous MOVE.
            case MotionEvent.ACTION_DOWN:
                // get the initial X and Y coordinates of the touch event
                initialX = layoutParams.x;
                initialY = layoutParams.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();

                return true;

            case MotionEvent.ACTION_UP:

                // The drag distance is only logged here; the window was already moved during
                // ACTION_MOVE.
                int Xdiff = (int) (event.getRawX() - initialTouchX);
                int Ydiff = (int) (event.getRawY() - initialTouchY);

                Logger.d("Xdiff: " + Xdiff +  ", Ydiff: " + Ydiff);

                return true;
            case MotionEvent.ACTION_MOVE:
                // update the X and Y coordinates of the window based on the current touch position
                layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                // update the position of the floating window
                windowManager.updateViewLayout(view, layoutParams);

                return true;

        }
        return false;
    }
}
