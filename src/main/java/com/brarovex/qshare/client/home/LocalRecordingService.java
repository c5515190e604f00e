/*
 * Foreground service that keeps the app allowed to use the camera. On creation it builds a
 * notification that opens HomeActivity. If the camera permission is denied, it shows a toast and
 * stops itself; otherwise it creates the notification channel and enters the foreground, declaring
 * the camera type on Android 11 and later. It adds no start or destroy work beyond the base class,
 * and binding returns null, so it can only be started, not bound.
 */
package com.brarovex.qshare.client.home;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brarovex.qshare.R;

import app.common.ToastUtil;

import logging.Logger;

public class LocalRecordingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startRecordingForeground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startRecordingForeground() {
        Intent intent = new Intent(this, HomeActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notification_id");


        int permissionFlag;
        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
        // added there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            permissionFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }

        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, permissionFlag))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))
                .setContentTitle(getString(R.string.notification_title))
                .setSmallIcon(R.mipmap.icon)
                .setContentText(getString(R.string.notification_msg))
                .setWhen(System.currentTimeMillis());

        // Checked before startForeground because the system can reject a camera-typed foreground
        // start when this permission is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ToastUtil.showToast(this, "Camera permission denied, can not use Camera", Toast.LENGTH_SHORT);
            // Returns before startForeground, so on denial the service never enters the
            // foreground.
            stopSelf();
            return;
        }

        // Failures from channel creation or startForeground are logged and not rethrown, so
        // onCreate completes even when the foreground start fails.
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            String id = "notification_id";
            CharSequence name = "notification_name";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }


            Notification notification = builder.build();

            // The camera type is declared from Android 11 (R) on. Android 10 (Q) and earlier use
            // the untyped call.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
            } else {
                startForeground(1, notification);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
