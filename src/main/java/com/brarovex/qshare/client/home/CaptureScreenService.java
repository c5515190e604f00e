/*
 * Foreground service that holds the app in a state where screen capture may run. On creation it
 * posts a notification that opens HomeActivity and enters the foreground, declaring the media
 * projection type where the platform supports it. Each start command then posts a
 * "capture_service_started" EventMessage on the default EventBus, which subscribers use to begin
 * capturing. The service cannot be bound, and the system does not recreate it after a kill.
 */
package com.brarovex.qshare.client.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.brarovex.qshare.R;

import app.cast.EventMessage;

import org.greenrobot.eventbus.EventBus;

import logging.Logger;

public class CaptureScreenService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: any bindService call on this service throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("onCreate");
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("onDestroy");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("onStartCommand");
        // The media projection may only be taken once this service is in the foreground, which
        // onCreate has done by now.
        EventBus.getDefault().post(new EventMessage("capture_service_started"));
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // capture has to be started again from the app.
        return Service.START_NOT_STICKY;
    }

    private void startForegroundNotification() {
        Intent intent = new Intent(this, HomeActivity.class);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notification_id");


        int permissionFlag;
        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there. Older versions keep only FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            permissionFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means later calls reuse the same PendingIntent
        // and replace its extras rather than creating a new one.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, permissionFlag))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))
                .setContentTitle(getString(R.string.notification_title))
                .setSmallIcon(R.mipmap.icon)
                .setContentText(getString(R.string.notification_msg))
                .setWhen(System.currentTimeMillis());

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // This id matches the one given to the builder above. Creating a channel that already
        // exists does not change its importance, so later starts leave it as first created.
        String id = "notification_id";
        CharSequence name = "notification_name";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }

        Notification notification = builder.build();

        // The typed startForeground overload only exists from Android 10 (Q). From there on the
        // media projection type is declared, which the system requires before a projection can run
        // under this service.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            startForeground(1, notification);
        } else {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
    }
}
